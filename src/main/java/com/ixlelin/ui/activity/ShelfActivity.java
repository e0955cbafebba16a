/*
 * Drives the main bookshelf screen: a grid of local books read through DbHelper, a strip of three
 * recommended covers and a scrolling alarm text. onCreate loads the grid and fills the strip from
 * recommendations saved in the database. It then starts an async task that fetches alarm items and
 * recommended books over the network and redraws the strip with them. Recommended books not yet
 * stored are inserted and their covers downloaded on background threads. Opening a grid book
 * rewrites sort_id so that book comes first, the context menu deletes a book and its file, and
 * back must be pressed twice within 2000 ms to exit.
 */
package com.ixlelin.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlelin.R;
import com.ixlelin.data.AlarmItem;
import com.ixlelin.data.BookInfo;
import com.ixlelin.data.PathConfig;
import com.ixlelin.http.json.NetworkDataProvider;
import com.ixlelin.image.loader.ImageDownloader;
import com.ixlelin.sqlite.DbHelper;
import com.ixlelin.ui.util.CommonUtils;
import com.ixlelin.ui.util.IntentUtils;
import com.ixlelin.ui.view.AlarmTextSwitcher;
import com.ixlelin.ui.view.GalleryFlow;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ShelfActivity extends Activity implements View.OnClickListener{

	
	private final int SPLASH_DISPLAY_LENGHT = 5000;
	/**
	 * Static, so it is shared by every instance: the first back press sets it, the timer clears it
	 * 2000 ms later, and a press while it is set exits.
	 */
	private static Boolean isExit = false;
	private final int MENU_DELETE = 1;
	/**
	 * Backing list for ShelfAdapter, reloaded from db.getAllShelfBookInfo in onCreate and
	 * refreshShelf and reordered when a book is opened.
	 */
	ArrayList<BookInfo> books = new ArrayList<BookInfo>();
	int bookCount;
	int realTotalRow;
	DbHelper db;
	private View shelfView;
	private ImageView book1;
	private ImageView book2;
	private ImageView book3;
	
	private AlarmTextSwitcher textSwitcher;
	private ArrayList<AlarmItem> alarmItems;
	/**
	 * Recommendations saved earlier with TYPE_SHELF_VIEW; they supply the strip when the network
	 * list is unavailable and are the click fallback per slot.
	 */
	private ArrayList<BookInfo> shelfBookInDB = null;
	/**
	 * Network recommendations; null until the task returns a list whose first three slots are
	 * filled.
	 */
	private BookInfo[] shelfBooks = null;
	private ShelfAdapter mAdapter;
	private GridView shelfList;
	private Button buttontt;
	private GalleryFlow gallery;
	private Bitmap defaultCover;
	private Context myContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shelf_layout);
		db = new DbHelper(this);
		myContext = this;

		initShelf();
		// Decoded once and shared by the adapter and the strip as the last fallback when a book
		// has neither a cover file nor a cover URL.
		defaultCover = BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
		books = db.getAllShelfBookInfo();
		bookCount = books.size();
		mAdapter = new ShelfAdapter();
		shelfList.setAdapter(mAdapter);
		shelfBookInDB = db.getShelfViewBookInfo();
		// The network work runs in the background; its result reaches the strip later in
		// onPostExecute, after the database-based drawing below.
		initBookShelf();
		// On a first onCreate shelfBooks is still null, so the saved database list decides whether
		// the strip is shown and true selects it as the source.
		if((shelfBooks != null && shelfBooks.length >= 3) | (shelfBookInDB != null && shelfBookInDB.size() >= 3)) {
			updateShelfView(true);
		} else {
			if (shelfView != null) {
				shelfView.setVisibility(View.GONE);
			}
		}
	}

	private void initShelf() {
		textSwitcher = (AlarmTextSwitcher) this.findViewById(R.id.alarm_content);
		// Hides the grid's container; the adapter is still attached to the grid inside it.
		findViewById(R.id.book_gridview_layout).setVisibility(View.GONE);
		shelfList = (GridView) this.findViewById(R.id.book_gridview);
		book1 = (ImageView) this.findViewById(R.id.recommend_book1);
		book2 = (ImageView) this.findViewById(R.id.recommend_book2);
		book3 = (ImageView) this.findViewById(R.id.recommend_book3);
		shelfView=findViewById(R.id.books_shelf);	
	}
	
	
	private void initBookShelf() {
		CommonUtils.executeAsyncTask(new AsyncTask<Void, Void, BookInfo[]>(){

			@Override
			protected BookInfo[] doInBackground(Void... params) {
				BookInfo[] bookInfos = null;
				// Without a connection, alarmItems stays unset and null is returned, so
				// onPostExecute can only rely on the database list.
				if(CommonUtils.isNetworkConnected(getApplicationContext())) {
					// Stored in the field rather than returned; updateShelfView, called from
					// onPostExecute, reads it to fill the text switcher.
					alarmItems = NetworkDataProvider.getAlarmContent();
					bookInfos = NetworkDataProvider.getShelfRecommendBookList();
				} 
				return bookInfos;
			}

			@Override
			protected void onPostExecute(BookInfo[] bookInfos) {
				// The parser leaves the slots past the last book null, so a list whose third slot
				// is null holds fewer than three books and is dropped.
				if (bookInfos != null && (bookInfos.length < 3 || bookInfos[2] == null)) {
					bookInfos = null;
				}
				if((bookInfos != null && bookInfos.length >= 3) | (shelfBookInDB != null && shelfBookInDB.size() >= 3)) {
					// shelfBooks can be null here when only the database list has three books.
					// The download branch of updateShelfView then does nothing, and clicks fall
					// back to shelfBookInDB.
					shelfBooks = bookInfos;
					// false selects the download branch, so network covers replace the database
					// ones whenever three books arrived.
					updateShelfView(false);
				} else {
					if (shelfView != null) {
						shelfView.setVisibility(View.GONE);
					}
				}
			}
		}, new Void[0]);
	}
	
	/**
	 * true draws the strip from shelfBookInDB, false from shelfBooks; click listeners and the
	 * alarm bar are set up in both cases.
	 */
	private void updateShelfView(boolean defaultBook) {
		shelfView.setVisibility(View.VISIBLE);

		ImageDownloader imageDownloader = new ImageDownloader(myContext);
		ImageView[] viewShelf = { book1, book2, book3 };

		if (defaultBook && shelfBookInDB != null && shelfBookInDB.size() >= 3) {
			for (int j = 0; j < 3; j++) {

				BookInfo bookInShelf = shelfBookInDB.get(j);
				// Cover files are named directory + bid + ".png", the same scheme used when the
				// other branch downloads a cover into PathConfig.getCoverPageCache().
				String coverPath = bookInShelf.coverPath + bookInShelf.bid
						+ ".png";
				File fileCover = new File(coverPath);
				Log.i("ShelfActivity",
						"........fileCover.exists()" + fileCover.exists());
				// Falls back in order: cached file, then a download from coverUrl, then
				// defaultCover.
				if (fileCover.exists()) {

					Bitmap bm = BitmapFactory.decodeFile(coverPath);
					viewShelf[j].setImageBitmap(bm);
				} else {
					Log.i("ShelfActivity", "........bookInShelf.coverUrl "
							+ bookInShelf.coverUrl);
					if (bookInShelf.coverUrl != null) {
						imageDownloader.download(bookInShelf.coverUrl,
								viewShelf[j]);
					} else {
						viewShelf[j].setImageBitmap(defaultCover);
					}
				}
			}

		} else {
			if (shelfBooks != null && shelfBooks.length >= 3) {

				imageDownloader.download(shelfBooks[0].coverUrl, book1);
				imageDownloader.download(shelfBooks[1].coverUrl, book2);
				imageDownloader.download(shelfBooks[2].coverUrl, book3);

				// Database and file work runs off the UI thread; a book is inserted only when
				// isExitsInDb returns a negative value, so repeated launches do not add duplicate
				// rows for the same bid.
				new Thread(new Runnable() {

					@Override
					public void run() {
						for (int i = 0; i < 3; i++) {

							final BookInfo bookShelf = shelfBooks[i];

							if (new DbHelper(ShelfActivity.this).isExitsInDb(
									bookShelf.bid, DbHelper.TYPE_SHELF_VIEW) < 0) {

								DbHelper db = new DbHelper(ShelfActivity.this);
								// insert returns the new row id, which update then uses to store
								// the cover directory and bid on that same row.
								long id = db.insert(bookShelf.bookname, "0", DbHelper.TYPE_SHELF_VIEW);
								ContentValues cv = new ContentValues();
								cv.put("coverpath", PathConfig.getCoverPageCache());
								cv.put("bookbid", bookShelf.bid);
								db.update((int) id, cv);
								db.close();
	
								final String coverPath = PathConfig
										.getCoverPageCache();
								File coverFile = new File(coverPath
										+ bookShelf.bid + ".png");
								// A cover is downloaded only when its file is missing, each on its
								// own thread, into the cache directory under the bid name.
								if (!coverFile.exists()) {
									new Thread(new Runnable() {
	
										@Override
										public void run() {
											NetworkDataProvider.downloadImage(
													bookShelf.coverUrl, coverPath, bookShelf.bid);
	
										}
									}).start();
								}
							}

						}
					}
				}).start();
			}
		}

		// Listeners are set whichever source drew the covers, so the slots respond even while
		// downloads are pending.
		book1.setOnClickListener(this);
		book2.setOnClickListener(this);
		book3.setOnClickListener(this);
		
		
		// When called from onCreate, alarmItems has not been fetched yet, so the alarm bar appears
		// only after the network task finishes.
		if(alarmItems != null && alarmItems.size() > 0) {
			findViewById(R.id.alarm_layout).setVisibility(View.VISIBLE);
			textSwitcher.setAlarmContent(alarmItems);
			textSwitcher.setOnClickListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the grid on every return, so order or import changes made elsewhere show up;
		// start here pairs with pause in onPause.
		refreshShelf();
		textSwitcher.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		textSwitcher.pause();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.alarm_content:
			AlarmItem alarmItem = textSwitcher.getCurrentAlarmItem();
			// Type 1 opens the book details for bid; any other type opens url in the internal
			// browser.
			if(alarmItem.type == 1) {
				IntentUtils.intoBookInfoActivity(alarmItem.bid, myContext);
			} else {
				IntentUtils.callInternalBrowser(alarmItem.url, myContext);
			}
			break;
		case R.id.recommend_book3:
			String bid3 = null;
			// Each slot prefers the network book at its index and otherwise uses the saved
			// database book at the same index.
			if(shelfBooks != null && shelfBooks[2] != null) {
				bid3 = shelfBooks[2].bid;
			}else {
				bid3 = shelfBookInDB.get(2).bid;
			}
			
			// Connectivity is checked at click time, and the details screen opens only when a
			// network is present.
			if(CommonUtils.isNetworkConnected(getApplicationContext())) {
				IntentUtils.intoBookInfoActivity(bid3, myContext);
			} else {
				Toast.makeText(myContext, "网络连接失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.recommend_book2:
			String bid2 = null;
			if(shelfBooks != null && shelfBooks[1] != null) {
				bid2 = shelfBooks[1].bid;
			} else {
				bid2 = shelfBookInDB.get(1).bid;
			}
			
			if(CommonUtils.isNetworkConnected(getApplicationContext())) {
				IntentUtils.intoBookInfoActivity(bid2, myContext);
			} else {
				Toast.makeText(myContext, "网络连接失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.recommend_book1:
			String bid1 = null;
			if(shelfBooks != null && shelfBooks[0] != null) {
				bid1 = shelfBooks[0].bid;
			} else {
				bid1 = shelfBookInDB.get(0).bid;
			}
			
			if(CommonUtils.isNetworkConnected(getApplicationContext())) {
				IntentUtils.intoBookInfoActivity(bid1, myContext);
			} else {
				Toast.makeText(myContext, "网络连接失败", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Item id 0 ("详细信息") falls through with no action.
		case MENU_DELETE:
			Dialog alertDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("确认要删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					// The menu item's order carries the book id placed there by the context menu
					// listener, and that id is used both to look up and to delete the row.
					final BookInfo book = db.getBookInfo(item.getOrder());
					File dest = new File(PathConfig.getReaderBookFilePath() + book.bookname);
					// The row is deleted whether or not the file exists; the toast reports only
					// the outcome for the file on disk.
					db.delete(item.getOrder());
					if (dest.exists()) {
						dest.delete();
						Toast.makeText(myContext, "删除成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(myContext, "磁盘文件删除失败", Toast.LENGTH_SHORT).show();
					}
					refreshShelf();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.cancel();
				}
			}).create();
			alertDialog.show();
			break;

		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 222 is the request code used for FileListActivity in onOptionsItemSelected; the shelf
		// reloads only when the extra isImport is "1".
		if (requestCode == 222 && data != null) {
			String isImport = data.getStringExtra("isImport");
			if ("1".equals(isImport)) {
				refreshShelf();
			}

		}
	}

	public void refreshShelf() {

		// The adapter keeps no copy and reads books directly in getCount and getView, so replacing
		// the list and notifying is enough to redraw.
		books = db.getAllShelfBookInfo();
		bookCount = books.size();

		if (mAdapter == null) {
			mAdapter = new ShelfAdapter();
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		if (isExit == false) {
			isExit = true;
			Toast.makeText(this, "再按一次后退键退出应用程序", Toast.LENGTH_SHORT).show();
			// A TimerTask can be scheduled only once, so each press schedules a new one that
			// runs task.
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					task.run();
				}
			}, 2000);
		} else {
			// A second press inside the 2000 ms window finishes the activity and then ends the
			// process.
			finish();

			System.exit(0);

		}

	}

	/**
	 * One Timer per activity; onDestroy cancels it, which discards any pending reset and stops its
	 * thread.
	 */
	Timer tExit = new Timer();
	/**
	 * Never scheduled itself; the wrapper scheduled in onBackPressed calls its run on the Timer
	 * thread.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
		}
	};

	@Override
	protected void onDestroy() {
		tExit.cancel();
		super.onDestroy();

	}

	public class ButtonOnLongClick implements View.OnLongClickListener {

		/**
		 * Returning true marks the long click as handled.
		 */
		@Override
		public boolean onLongClick(View v) {
			return true;
		}
	}

	View.OnCreateContextMenuListener listener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {

			// The tag is the Holder set by getView, whose bookinfo is the item currently bound to
			// that cell.
			Holder holder = (Holder) v.getTag();
			BookInfo book = holder.bookinfo;
			if (book != null) {
				// The book id goes into the order argument so that onContextItemSelected can read
				// it back with getOrder.
				menu.add(0, 0, book.getBookId(), "详细信息");
				menu.add(0, MENU_DELETE, book.getBookId(), "删除本书");

			}
		}
	};

	View.OnClickListener buttonOnOpenBook = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Holder holder = (Holder) v.getTag();
			BookInfo bookClick = holder.bookinfo;
			if (bookClick != null) {
				// An id of -100 is the add-book placeholder, which opens the book market instead
				// of the reader.
				if (bookClick.id != -100) {

					// Moves the clicked book to the front, then writes every position as sort_id;
					// for example, clicking C in [A, B, C] gives [C, A, B] with sort_id 0, 1, 2.
					books.remove(books.indexOf(bookClick));
					books.add(0, bookClick);
					Intent intent = new Intent();
					intent.setClass(ShelfActivity.this, BookReadActivity.class);
					intent.putExtra("isSaveMark", true);

					intent.putExtra("id", String.valueOf(bookClick.getBookId()));
					intent.putExtra("bookid", String.valueOf(bookClick.bid));
					startActivity(intent);

					int count = books.size();
					for (int i = 0; i < count; i++) {
						BookInfo bookinfo = books.get(i);
						ContentValues cv = new ContentValues();
						cv.put("sort_id", i);
						db.update(bookinfo.getBookId(), cv);
					}

					mAdapter.notifyDataSetChanged();
					
				} else {
					
					IntentUtils.intoBookMarketActivity(ShelfActivity.this);

				}
			}
		}

	};

	/**
	 * Binds the outer books list to grid cells, using two cell types: real books and the -100
	 * placeholder.
	 */
	public class ShelfAdapter extends BaseAdapter {
		LayoutInflater inflater;
		private final int TYPE_BOOK = 1;
		private final int TYPE_ADD = 2;
		private final ImageDownloader imageDownloader;

		public ShelfAdapter() {
			inflater = LayoutInflater.from(ShelfActivity.this);
			imageDownloader = new ImageDownloader(ShelfActivity.this);
		}

		@Override
		public int getCount() {
			return ShelfActivity.this.books.size();
		}

		@Override
		public Object getItem(int position) {
			return ShelfActivity.this.books.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// An id of -100 marks the "add book" placeholder entry
		@Override
		public int getItemViewType(int position) {
			BookInfo info = (BookInfo) getItem(position);
			return info.id == -100 ? TYPE_ADD : TYPE_BOOK;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// New cells are inflated once and their child views cached in a Holder tag, and
			// recycled cells reuse that tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.books_gridview_item,
						null);
				holder = new Holder();
				holder.bookName = (TextView) convertView
						.findViewById(R.id.recommend_gridview_item_bookname);
				holder.bookAuthor = (TextView) convertView
						.findViewById(R.id.recommend_gridview_item_author);
				holder.bookCover = (ImageView) convertView
						.findViewById(R.id.recommend_gridview_item_cover);
				holder.coverFlag = convertView.findViewById(R.id.recommend_gridview_item_cover_flag);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			BookInfo info = books.get(position);

			// The placeholder shows the add icon with blank text and no cover flag, and its
			// context menu is removed because a recycled cell may still carry the book menu.
			if (getItemViewType(position) == TYPE_ADD) {
				holder.bookCover.setImageResource(R.drawable.icon_add_newbook);
				holder.bookName.setText("");
				holder.bookAuthor.setText("");
				holder.coverFlag.setVisibility(View.GONE);
				convertView.setOnCreateContextMenuListener(null);
			} else {
				// coverImage is shown first, but the file, URL or default cover chosen below then
				// replaces it.
				if(info.coverImage != null) {
					holder.bookCover.setImageBitmap(info.coverImage);
				}
				
				holder.coverFlag.setVisibility(View.VISIBLE);
				
				// Cuts the name at the last ".txt": "novel.txt" becomes "novel", and "a.txt.bak"
				// becomes "a".
				int end = info.bookname.lastIndexOf(".txt");
				if(end < 0) {
					holder.bookName.setText(info.bookname);
				} else {
					holder.bookName.setText(info.bookname.substring(0, end));
				}
				holder.bookAuthor.setText(info.getAuthorName());

					String path = books.get(position).coverPath;
					// A null coverPath goes straight to defaultCover; otherwise the same file, URL
					// and default order as the strip applies.
					if (path != null) {
						String coverPath = info.coverPath + info.bid + ".png";
						File fileCover = new File(coverPath);
						if (fileCover.exists()) {

							Bitmap bm = BitmapFactory.decodeFile(coverPath);
							holder.bookCover.setImageBitmap(bm);
						} else {
							if (books.get(position).coverUrl != null) {
								imageDownloader.download(info.coverUrl, holder.bookCover);
							} else {
								holder.bookCover.setImageBitmap(defaultCover);
							}
						}
					} else {
						holder.bookCover.setImageBitmap(defaultCover);
					}
				
				convertView.setOnCreateContextMenuListener(listener);
			}
			// Set on every bind because recycled cells reuse the holder, and the click and context
			// menu handlers read the book from it.
			holder.bookinfo = info;
			convertView.setOnClickListener(buttonOnOpenBook);

			return convertView;
		}
	}

	/**
	 * Per-cell view references plus the bound book, stored as the cell's tag.
	 */
	class Holder {

		ImageView bookCover;
		View coverFlag;
		TextView bookName;
		BookInfo bookinfo;
		TextView bookAuthor;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.addbook:
			Intent i = new Intent();
			i.setClass(this, FileListActivity.class);
			// The result comes back to onActivityResult, which checks for this same request code
			// 222.
			startActivityForResult(i, 222);
			break;
		case R.id.mainexit:
			creatIsExit();
			break;
		}
		return true;
	}

	/**
	 * Asks for confirmation; only the positive button finishes the activity and ends the process,
	 * and the negative button just cancels the dialog.
	 */
	private void creatIsExit() {
		Dialog alertDialog = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("是否要确认LoverReader？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						ShelfActivity.this.finish();
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				}).create();
		alertDialog.show();
	}

}
