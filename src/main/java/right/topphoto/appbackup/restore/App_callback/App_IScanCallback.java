/*
 * Receives a scan's start, each progress name and the final list of names.
 */
package right.topphoto.appbackup.restore.App_callback;

import java.util.List;

public interface App_IScanCallback {

    public void onBegin();

    public void onProgress(String appName);

    public void onFinish(List<String> appList);
}
