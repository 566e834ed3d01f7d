/*
 * Shows the device's saved photos or videos as a two-column grid with pull-to-refresh, a selection
 * mode, and share and delete actions for the selected files. getFiles fills paths from a loader
 * and FormateDataModel mirrors it into dataList, one MediaEntity per path in the same order, so a
 * row index is valid in both lists. A tap either toggles a row's check or opens the file through
 * displayMediaAtIndex, while a long press flips isEditing through setEditing. The bottom menu acts
 * on the rows whose isChecked is set.
 */
package com.tornero.idogpotty.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.devicepages.PhotoBrowserActivity;
import com.tornero.idogpotty.utils.Utilities;
import com.tornero.idogpotty.widget.CustomDialog;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The media kind comes from the ARG string passed to newInstance; the grid, the empty-state image
 * and the bottom menu are bound in initView.
 */
public class FileListPage extends BaseFragment {
    private static final String ARG = "arg";
    private RecyclerView recyclerView;
    private SmartRefreshLayout ptr;
    /**
     * Reassigned on each load, so nothing should keep a reference to an older list.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private MyAdapter adapter;
    private RelativeLayout bottomMenu;
    private ImageView ivNoResult;

    /**
     * The argument picks the list: "photo" loads photos, and any other string loads videos.
     */
    public static FileListPage newInstance(String arg) {
        FileListPage fragment = new FileListPage();
        Bundle args = new Bundle();
        args.putString(ARG, arg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData() {
        isEditing = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_file_list;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recycler_view);
        ivNoResult = view.findViewById(R.id.iv_no_result);
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        // Two columns, so a list of five files fills three rows with one cell left empty in the
        // last.
        recyclerView.setLayoutManager(new GridLayoutManager(mActivity, 2));

        ptr = view.findViewById(R.id.ptr);
        // Only pull-to-refresh is used; the load-more callback below does nothing.
        ptr.setEnableLoadMore(false);
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                getFiles();
            }
        });
        // Starts the refresh animation, which calls onRefresh and so getFiles, giving a first load
        // without a pull.
        ptr.autoRefresh();

        bottomMenu = view.findViewById(R.id.bottomMenu);
        bottomMenu.setVisibility(View.GONE);

        ImageButton ivShare = view.findViewById(R.id.share);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> fileUriList = new ArrayList<Uri>();
                // Only checked rows are shared; with none checked the chooser opens with an empty
                // stream list.
                for (int i = 0; i < dataList.size(); i++) {
                    MediaEntity item = dataList.get(i);
                    if (item.isChecked) {
                        Uri uri = Uri.fromFile(new File(item.filePath));
                        fileUriList.add(uri);
                    }
                }
                share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUriList);
                share_intent.setType("image/*");
                startActivity(Intent.createChooser(share_intent, getResources().getString(R.string.share)));
            }
        });

        ImageButton ivDel = view.findViewById(R.id.delete);
        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomDialog(mActivity)
                        .setContentText(getResources().getString(R.string.delete))
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog mDialog) {
                                // The iterator allows removal during the walk; a row stays in the
                                // list when its file could not be deleted.
                                Iterator<MediaEntity> iterator = dataList.iterator();
                                while (iterator.hasNext()) {
                                    MediaEntity item = iterator.next();
                                    if (item.isChecked) {
                                        File file = new File(item.filePath);
                                        if (file.delete()) {
                                            iterator.remove();
                                            // paths goes to the photo browser with a row's index,
                                            // so it loses the same entries as dataList.
                                            paths.remove(item.filePath);
                                        }
                                    }
                                }
                                // Leaves selection mode, which clears the remaining checks, hides
                                // the checkboxes and the menu, and redraws the grid.
                                setEditing(false);
                                // The empty-state image appears once the last file has gone.
                                ivNoResult.setVisibility(paths.size() > 0 ? View.INVISIBLE : View.VISIBLE);
                            }
                        }).setCancelText(android.R.string.cancel)
                        .show();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the page, so files added or removed elsewhere show up.
        getFiles();
    }

    private void getFiles(){
        // Comparing the argument with the literal is the only switch between the two loaders.
        if (getArguments().get(ARG).equals("photo")) {
            paths = Utilities.loadPhotoList();
        } else {
            paths = Utilities.loadVideoList();
        }
        // A null from the loader becomes an empty list so the size checks, the adapter and the
        // photo browser never meet null.
        if (paths == null) {
            paths = new ArrayList<>();
        }
        // Stops the refresh spinner whether the load came from a pull, autoRefresh or onResume.
        ptr.finishRefresh();

        FormateDataModel();
        ivNoResult.setVisibility(paths.size() > 0 ? View.INVISIBLE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    private List<MediaEntity> dataList = new ArrayList<MediaEntity>();

    /**
     * Rebuilds every row from paths, so a reload drops all checks and hides the checkboxes.
     */
    private void FormateDataModel() {
        dataList.clear();
        for (String path : paths) {
            MediaEntity item = new MediaEntity();
            item.isChecked = false;
            item.isShowCheckBox = false;
            item.filePath = path;
            dataList.add(item);
        }
    }

    /**
     * Per-row view state kept beside the path: whether the checkbox is shown and whether the row
     * is selected.
     */
    private class MediaEntity {
        String filePath;
        boolean isShowCheckBox;
        boolean isChecked;
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_file, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The position indexes dataList and, through displayMediaAtIndex, paths too; the two
            // stay aligned because both are built and pruned together.
            final MediaEntity item = dataList.get(position);
            final String media_path = item.filePath;
            Glide.with(mActivity).load(media_path).error(R.mipmap.ic_no_image).into(holder.iv_avater);
            File file = new File(media_path);
            String file_name = file.getName();
            holder.fileName.setText(file_name);
            // The checkbox shows only in selection mode, and selected thumbnails are drawn at half
            // opacity.
            holder.cb.setVisibility(item.isShowCheckBox ? View.VISIBLE : View.GONE);
            holder.cb.setChecked(item.isChecked);
            holder.iv_avater.setAlpha(item.isChecked ?  0.5f: 1.0f);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap only toggles the check and redraws that one cell;
                    // otherwise it opens the file.
                    if (isEditing) {
                        dataList.get(position).isChecked = !(dataList.get(position).isChecked);
                        adapter.notifyItemChanged(position);
                    } else {
                        displayMediaAtIndex(position);
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press enters selection mode, or leaves it when already in it.
                    isEditing = !isEditing;
                    setEditing(isEditing);
                    // This runs after setEditing cleared every check, so entering the mode leaves
                    // only the pressed row selected, and leaving leaves none.
                    item.isChecked = isEditing;
                    notifyDataSetChanged();
                    return true;
                }
            });
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            ImageView iv_avater;
            TextView fileName;
            CheckBox cb;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                iv_avater = (ImageView) itemView.findViewById(R.id.list_item_photo_preview_imageView);
                fileName = (TextView) itemView.findViewById(R.id.list_item_photo_file_path_textView);
                cb = (CheckBox) itemView.findViewById(R.id.checkbox);
            }


        }
    }

    /**
     * Hands the file at this row to a viewer: video to any app that handles it, anything else to
     * the in-app photo browser.
     */
    protected void displayMediaAtIndex(int index) {
        String filePath = dataList.get(index).filePath;

        Intent intent = new Intent();
        // The suffix test is case-sensitive, so a file ending in ".MP4" goes to the photo browser
        // instead.
        if (filePath.endsWith(".mp4")) {
            File videoFile = new File(filePath);
            // Wraps the file in a content URI under the app's FileProvider authority, and the
            // flags below let the receiving app open it.
            Uri videoURI = FileProvider.getUriForFile(mActivity, "com.tornero.idogpotty.provider", videoFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(videoURI, "video/*");
        } else {
            intent.setClass(mActivity, PhotoBrowserActivity.class);
            // The browser gets the whole list and a start index, so it can page through every
            // photo beginning at the tapped one.
            intent.putExtra("index", index);
            intent.putStringArrayListExtra("imgs", paths);
            intent.setDataAndType(Uri.parse("file://" + filePath), "image/*");
        }
        startActivity(intent);
        mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * True while rows show checkboxes; taps then toggle selection instead of opening files.
     */
    private boolean isEditing;

    public boolean isEditing() {
        return isEditing;
    }

    /**
     * Each entry or exit of selection mode clears every check, so a selection never carries across
     * modes.
     */
    public void setEditing(boolean editing) {
        this.isEditing = editing;
        for (MediaEntity item : dataList) {
            item.isShowCheckBox = isEditing;
            item.isChecked = false;
        }
        // The adapter is null when this runs before initView has built it.
        if (adapter != null) adapter.notifyDataSetChanged();

        if (isEditing) {
            bottomMenu.setVisibility(View.VISIBLE);
        } else {
            bottomMenu.setVisibility(View.GONE);
        }
    }

}
