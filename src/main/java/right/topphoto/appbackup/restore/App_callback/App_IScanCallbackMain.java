/*
 * Has the same three-step callback shape as the name-based scan callback, but progress steps and
 * the final list carry App_BackupModel objects.
 */
package right.topphoto.appbackup.restore.App_callback;

import java.util.List;

import right.topphoto.appbackup.restore.App_model.App_BackupModel;

public interface App_IScanCallbackMain {

    public void onBegin();

    public void onProgress(App_BackupModel progressData);

    public void onFinish(List<App_BackupModel> modelList);
}
