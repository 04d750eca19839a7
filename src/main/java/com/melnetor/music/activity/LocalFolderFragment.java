/*
 * Builds the folder grid in onCreateView and keeps it current. Each PlayerService.UPDATE_INTERFACE
 * broadcast reloads the adapter, and each theme change through CustomApplication's callback list
 * reapplies the selector and redraws the cells. Both registrations are made in onCreateView and
 * undone in onDestroyView, so they last exactly as long as the view. Tapping a cell opens
 * FolderSongActivity with that cell's adapter item as the "folder" extra.
 */
package com.melnetor.music.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.melnetor.music.R;
import com.melnetor.music.adapter.LocalFolderAdapter;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.utils.ThemeRes;
import com.melnetor.service.PlayerService;

/**
 * The local tab of ContentActivity: the library as a grid of folders, all music first.
 */
public class LocalFolderFragment extends Fragment implements ChangeModeCallback {
	private GridView gvLocalFolder;
	private LocalFolderAdapter mAdapter;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.updateListView();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_local_folder, container, false);
		gvLocalFolder = (GridView) view.findViewById(R.id.gv_local_folder);
		mAdapter = new LocalFolderAdapter(getActivity());
		gvLocalFolder.setAdapter(mAdapter);
		gvLocalFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), FolderSongActivity.class);
				intent.putExtra("folder", mAdapter.getItem(position));
				startActivity(intent);
			}
		});
		getActivity().registerReceiver(mReceiver, new IntentFilter(PlayerService.UPDATE_INTERFACE));
		CustomApplication.addChangeModeCallback(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Applies the current theme once at start; later changes arrive through the callback
		// registered in onCreateView.
		doReCreate();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CustomApplication.removeChangeModeCallback(this);
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void doReCreate() {
		// runOnUiThread runs at once on the main thread and posts otherwise, so this may be called
		// from any thread. The selector is picked by indexing ThemeRes with userTheme, which must
		// be a valid index into that array.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gvLocalFolder.setSelector(ThemeRes.ListView_ListSelector_Res[CustomApplication.userTheme]);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
}
