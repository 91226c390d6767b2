/*
 * Shows the backups tab's rows in the same row layout the backup lists use, with the checkbox
 * removed and the info line giving each backup's size. Selection comes only from the action mode
 * state in App_SelectableAdapter.
 */
package right.topphoto.appbackup.restore.App_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import right.topphoto.appbackup.restore.App_model.App_RestoreModel;
import right.topphoto.appbackup.restore.App_util.App_CleanUtil;
import right.topphoto.appbackup.restore.R;

/**
 * Rows of backup APKs with icon, file name, version and size.
 */
public class App_RestoreListAdapter extends App_SelectableAdapter<App_RestoreModel> {

    public App_RestoreListAdapter(Context context, List<App_RestoreModel> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
            // Hidden only when the row is inflated; recycled rows come from this adapter, so their
            // box is already gone.
            convertView.findViewById(R.id.cbSelect).setVisibility(View.GONE);
        }
        App_RestoreModel model = list.get(position);
        ((ImageView) convertView.findViewById(R.id.ivIcon)).setImageDrawable(model.getIcon());
        ((TextView) convertView.findViewById(R.id.tvAppName)).setText(model.getName());
        ((TextView) convertView.findViewById(R.id.tvVersion)).setText(model.getVersion());
        ((TextView) convertView.findViewById(R.id.tvInfo)).setText(App_CleanUtil.formatShortFileSize(context, model.getApp_memory()));
        return convertView;
    }
}
