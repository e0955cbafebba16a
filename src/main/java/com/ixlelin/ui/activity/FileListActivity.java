/*
 * Works as a small file picker for importing plain-text books. onCreate starts at the external
 * storage root. showDir refills the shared files list and the adapter redraws from it, so both
 * always agree on positions. A click opens a folder through showDir again, or passes a .txt file
 * to importBook. importBook copies the file with copyFile, records it in the shelf database and
 * returns RESULT_OK to the caller.
 */
package com.ixlelin.ui.activity;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlelin.FileBrowser.FileComparator;
import com.ixlelin.FileBrowser.FileInfo;
import com.ixlelin.R;
import com.ixlelin.data.PathConfig;
import com.ixlelin.sqlite.DbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the folders and files of the external storage. A tapped folder opens; a tapped .txt file is
 * copied into the reader's book folder, put on the shelf and handed back with isImport "1".
 */
public class FileListActivity extends ListActivity {

	private TextView pathView;
	private ArrayList<FileInfo> files = new ArrayList<FileInfo>();
	private FileAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_main);
		pathView = (TextView) findViewById(R.id.file_path);
		mAdapter = new FileAdapter();
		setListAdapter(mAdapter);
		showDir(Environment.getExternalStorageDirectory());
	}

	private void showDir(File dir) {
		pathView.setText(dir.getPath());
		files.clear();
		// listFiles gives null for a folder that cannot be listed, which leaves the list empty
		// rather than failing.
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				FileInfo info = new FileInfo();
				info.Name = f.getName();
				info.Path = f.getPath();
				info.IsDirectory = f.isDirectory();
				files.add(info);
			}
		}
		Collections.sort(files, new FileComparator());
		// Called after the sort so the rows redraw in their sorted order.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		FileInfo info = files.get(position);
		if (info.IsDirectory) {
			showDir(new File(info.Path));
		} else if (info.Name.toLowerCase().endsWith(".txt")) {
			importBook(info);
		}
	}

	private void importBook(FileInfo info) {
		String destDir = PathConfig.getReaderBookFilePath();
		PathConfig.mkDirs(destDir);
		// The destination is the book folder path joined directly to the file name, and
		// FileOutputStream overwrites a file already there under that name.
		if (!copyFile(new File(info.Path), new File(destDir + info.Name))) {
			Toast.makeText(this, "导入失败", Toast.LENGTH_SHORT).show();
			return;
		}
		DbHelper db = new DbHelper(this);
		// The new row's id is used at once to set seriesiD on that same row.
		long id = db.insert(info.Name, "0", DbHelper.TYPE_SHELF);
		ContentValues cv = new ContentValues();
		// -1 marks a file of its own under the reader folder, not a library chapter.
		cv.put("seriesiD", -1);
		db.update((int) id, cv);
		db.close();
		Intent intent = new Intent();
		intent.putExtra("isImport", "1");
		// The caller gets RESULT_OK only after the copy and both database writes have run; a
		// failed copy returns before any of them.
		setResult(RESULT_OK, intent);
		finish();
	}

	private boolean copyFile(File src, File dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the file, which stops the loop, and each pass writes
			// only the n bytes actually read.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	class FileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; only its icon and name are reset below.
			if (convertView == null) {
				convertView = LayoutInflater.from(FileListActivity.this).inflate(R.layout.file_item, null);
			}
			FileInfo info = files.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.file_icon);
			TextView name = (TextView) convertView.findViewById(R.id.file_name);
			icon.setImageResource(info.IsDirectory ? R.drawable.folder : R.drawable.doc);
			name.setText(info.Name);
			return convertView;
		}
	}
}
