/*
 * Shows the meeting's public files as a tree and either opens a file that is already on the device
 * or asks another component to download it. initList fills publicFiles from MeetingDatabase and
 * builds a FileTreeAdapter over it. A tap on a file node without a local copy sends a
 * DOWNLOAD_PUBLIC_FILE broadcast. PublicFileReceiver then handles DOWNLOAD_PUBLIC_FILE_RESULT by
 * re-querying the database, and REFRESH_PUBLIC_DATABASE by rebuilding the whole list. The receiver
 * is registered in onCreate, before any view exists, so it must not touch views until rootView is
 * set.
 */
package com.brilemex.paperless.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilemex.paperless.app.App;
import com.brilemex.paperless.R;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.util.FileUtils;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;
import com.brilemex.paperless.model.PublicDatabase;
import com.brilemex.paperless.view.tree.BaseTreeAdapter;
import com.brilemex.paperless.view.tree.FileTreeAdapter;
import com.brilemex.paperless.view.tree.TreeBuilder;
import com.brilemex.paperless.view.tree.TreeNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

public class MeetingPublicFileFragment extends Fragment{

	private ListView listView;
	private TextView emptyView;
	private BaseTreeAdapter adapter;
	private List<PublicDatabase> publicFiles;
	/**
	 * Both fields are public static, so they outlive any single fragment and any other code can
	 * read them; downloadedIds holds the ID of each successful download once, and pendingDocId
	 * holds the docId of the last file sent for download.
	 */
	public static List<String> downloadedIds=new ArrayList<String>();
	public static String pendingDocId="";
	private MeetingDatabase loader=new MeetingDatabase(App.getInstance());
	/**
	 * A single receiver instance is created here so that onDestroy can unregister the same object
	 * that onCreate registered.
	 */
	private PublicFileReceiver receiver = new PublicFileReceiver();

	private View rootView;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter headFilter = new IntentFilter();
		headFilter.addAction("DOWNLOAD_PUBLIC_FILE_RESULT");
		headFilter.addAction("REFRESH_PUBLIC_DATABASE");
		// Registration is tied to the host activity and lasts from onCreate to onDestroy, so
		// broadcasts arrive even while the fragment has no view.
		this.getActivity().registerReceiver(receiver,headFilter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		this.getActivity().unregisterReceiver(receiver);

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout=inflater.inflate(R.layout.fragment_public_files,container,false);

		listView=layout.findViewById(R.id.list_public_files);
		emptyView=layout.findViewById(R.id.tv_no);
		rootView=layout;
		initList(layout);

		return layout;
	}

	private void initList(View layout) {
		// Runs from onCreateView and again on every REFRESH_PUBLIC_DATABASE broadcast, so each
		// call drops the old adapter and builds a new one from a fresh query.
		listView=null;
		emptyView=null;
		adapter=null;
		listView=layout.findViewById(R.id.list_public_files);
		emptyView=layout.findViewById(R.id.tv_no);

		publicFiles=new ArrayList<PublicDatabase>();
		loader.queryPublicDatabases(publicFiles);//查询数据库
		// The tree starts at level 0 and is built over the list that queryPublicDatabases has just
		// filled.
		adapter=new FileTreeAdapter<PublicDatabase>(listView,this.getActivity(),publicFiles,0);
		//ListView绑定适配器
		listView.setAdapter(adapter);

		// The click listener belongs to the adapter, so every new adapter built by initList needs
		// it bound again.
		bindNodeClick();
	}

	/*
	* 绑定节点点击事件
	* */
	private void bindNodeClick() {
		adapter.setOnTreeNodeClickListener(new BaseTreeAdapter.OnTreeNodeClickListener(){
			@Override
			public void onNodeClick(TreeNode node,int position){
				//判断是不是叶子节点（也就是文件节点）
				if(node.isLeaf()){
					// Only leaf nodes, which are files, react to a tap; taps on folder nodes do
					// nothing here.
					Log.e("TAG","获取本地类名"+position);
					Log.e("TAG",node.getTitle()+"文件路径="+node.locatePath);
					String locatePath=node.getLocatePath();
					//判断路径是否为空
					if (!ProtocolUtil.isEmptyString(locatePath)) {
						//判断文件是否存在
						File file=new File(locatePath);
						// The path must name an existing regular file; a missing file, or a
						// directory at that path, goes to the download branch instead.
						if(file.exists()&&file.isFile()){
							try{
								// ActivityNotFoundException means no installed app accepts the
								// open intent, and the user gets a toast; any other exception is
								// only printed.
								getActivity().startActivity(FileUtils.getOpenFileIntent(getActivity(),locatePath));
							}catch(ActivityNotFoundException e){
								e.printStackTrace();
								ToastUtil.showToast(getActivity(), "未找到可打开该文件的程序！");
							}catch (Exception e) {
								e.printStackTrace();

							}
						}else{
							// The download request carries the server path, the title, the docId
							// and the local target path as extras; the result comes back as
							// DOWNLOAD_PUBLIC_FILE_RESULT.
							pendingDocId=node.docId;
							Intent downloadIntent = new Intent();
							downloadIntent.setAction("DOWNLOAD_PUBLIC_FILE");
							downloadIntent.putExtra("downloadPath",node.rPath);
							downloadIntent.putExtra("fileName",node.title);
							downloadIntent.putExtra("doc_id",node.docId);
							downloadIntent.putExtra("locatePath",locatePath);
							getActivity().sendBroadcast(downloadIntent);
							adapter.notifyDataSetChanged();
						}
					}else{
						// An empty locatePath on a leaf means there is no file to open or
						// download.
						ToastUtil.showToast(getActivity(), "该目录下无文件！");
					}
				}
			}
		});
	}

	public class PublicFileReceiver extends BroadcastReceiver{
		@Override
		/*
		*	重写父类抽象方法，通过不同的Action区分不同类型Broadcast
		* */
		public void onReceive(Context context, Intent intent) {
			Log.e("TAG","接收指令！");
			// Before onCreateView runs, rootView is null and refresh requests are ignored.
			if (intent.getAction().equals("REFRESH_PUBLIC_DATABASE")&&rootView!=null){
				initList(rootView);
			}
			// The two action checks are separate ifs rather than else-if, but a single intent
			// carries only one action.
			if(intent.getAction().equals("DOWNLOAD_PUBLIC_FILE_RESULT")){
				// 清除等待下载的标记
				pendingDocId="a";
				if(intent.getExtras().getString("result").equals("success")){
					String id=intent.getExtras().getString("ID");
					// The contains check keeps downloadedIds free of duplicates when the same file
					// is downloaded again.
					if(!downloadedIds.contains(id)){
						downloadedIds.add(id);
					}
				}
				// The list is rebuilt on success and on failure, so the tree reflects the database
				// either way.
				publicFiles=new ArrayList<PublicDatabase>();
				loader.queryPublicDatabases(publicFiles);//查询数据库
				TreeBuilder.buildSortedNodes(publicFiles,0);
				adapter.notifyDataSetChanged();
			}
		}
	}

}
