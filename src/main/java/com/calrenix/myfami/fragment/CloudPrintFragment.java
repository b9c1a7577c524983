/*
 * Drives a print-upload screen inside the app's fragment framework: a menu view, a help slideshow
 * and an upload-list view, switched through changeView and unwound by backStep using the step
 * counter. Files reach the shared static uploadList from a dialog-based file browser, from an
 * image pager, from a file passed to the constructor (added in the loginCheck callback from
 * onStart), or from a URL that initUploadList downloads into a temp folder. Pressing upload makes
 * UploadAdapter.startSend run one SendThread per item on a pool of ten; each thread posts a
 * multipart request and then an order log. A checker thread waits for the pool, writes a result
 * message per item and drops sent items from the list. countSize recomputes the megabyte total
 * shown on screen whenever the list changes.
 */
package com.calrenix.myfami.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.ui.FImageButton;
import com.calrenix.myfami.ui.LegendAdapter;
import com.calrenix.myfami.ui.CircleFlowIndicator;
import com.calrenix.myfami.ui.ViewFlow;
import com.calrenix.myfami.util.ClauseHelper;
import com.calrenix.myfami.util.RandomStringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.LogFactory;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

public class CloudPrintFragment extends BasicFragment {
	public static final String TAG = "CloudPrintFragment";
	public static final String TMP_FOLDER_NAME = "cloudPrintTmp";
	/**
	 * Extensions the file browser will list; extensionFilter matches them exactly, so case
	 * matters: "scan.PDF" yields ".PDF" and is hidden.
	 */
	private static final List PASS_EXTENSION = new ArrayList() {{
		add(".jpg");
		add(".bmp");
		add(".gif");
		add(".png");
		add(".tif");
		add(".doc");
		add(".docx");
		add(".ppt");
		add(".pptx");
		add(".xls");
		add(".xlsx");
		add(".txt");
		add(".ini");
		add(".csv");
		add(".pdf");
	}};
	/**
	 * Subset treated as images: FileAdapter requests thumbnails for these and getImageUrls keeps
	 * only these, with the same exact, case-sensitive match.
	 */
	private static final List IMAGE_EXTENSION = new ArrayList() {{
		add(".jpg");
		add(".bmp");
		add(".gif");
		add(".png");
	}};
	/**
	 * Alphabet of 36 symbols, digits then capitals, handed with a length of 10 to
	 * RandomStringUtils.random for the FILE_NO element of each upload's XML.
	 */
	private static final char[] FILE_NO_CHARE = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
	/**
	 * Used by both directory listings: keeps regular files and directories and drops hidden
	 * entries.
	 */
	private static final FilenameFilter filter = new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			File sel = new File(dir, filename);
			return (sel.isFile() || sel.isDirectory()) && !sel.isHidden();
		}
	};
	/**
	 * Static, so every instance of this fragment shares one upload queue and a new instance still
	 * sees earlier entries; Item.equals decides what remove matches. Its finalizer empties and
	 * deletes the temp folder that downloads are saved into.
	 */
	private static final List<Item> uploadList = new LinkedList() {
		@Override
		protected void finalize() throws Throwable {
			Log.i(TAG, "onDestroy");
			File dir = new File(Util.getLocalPath() + File.separatorChar + TMP_FOLDER_NAME);
			if (dir.exists()) {
				File[] files = dir.listFiles();
				for (File f : files) {
					f.delete();
				}
				dir.delete();
			}
			super.finalize();
		}
	};
	/**
	 * Maps status codes to the message shown beside a failed item. The codes come from the upload
	 * server, from the order log and from the local F-codes set in SendThread. getErrorMsg falls
	 * back to the raw code when a code is missing here.
	 */
	private static Map<String, String> msgQueue = new HashMap() {{
		put("5", "取號失敗，請再次上傳");
		put("6", "PINCODE重覆，請再次上傳");
		put("1001", "網路連線失敗，請稍後再次上傳");
		put("1002", "網路連線失敗，請稍後再次上傳");
		put("1003", "連線逾時，請稍後再次上傳");
		put("2001", "傳送錯誤(2001)，請聯繫客服");
		put("2002", "傳送錯誤(2002)，請聯繫客服");
		put("2003", "傳送錯誤(2003)，請聯繫客服");
		put("2004", "傳送錯誤(2004)，請聯繫客服");
		put("2005", "傳送錯誤(2005)，請聯繫客服");
		put("3001", "傳送錯誤(3001)，請聯繫客服");
		put("3002", "傳送錯誤(3002)，請聯繫客服");
		put("3006", "傳送錯誤(3006)，請聯繫客服");
		put("4001", "傳送錯誤(4001)，請聯繫客服");
		put("5001", "上傳失敗，請重新上傳");
		put("5002", "未選擇上傳檔案，請重新操作");
		put("5003", "檔案合計超過5M，請調整後再次上傳");
		put("5004", "本服務不支援此檔案格式上傳");
		put("9001", "傳送錯誤(9001)，請聯繫客服");
		put("9002", "傳送錯誤(9002)，請聯繫客服");
		put("9003", "傳送錯誤(9003)，請聯繫客服");
		put("9004", "傳送錯誤(9004)，請聯繫客服");
		put("F9800", "連線逾時，請稍後再次上傳");
		put("F9900", "執行異常，請稍後再次上傳");
		put("F9999", "執行異常，請再次上傳");
		put("1000", "傳送錯誤(1000)，TOKEN異常，請聯繫客服");
		put("9999", "傳送錯誤(9999)，服務項目錯誤，請聯繫客服");
	}};
	/**
	 * Screen level read by backStep: 1 is the menu, 2 the help slideshow and 3 the upload list.
	 */
	private int step = 1;
	/**
	 * True while the browser is at its starting folder; loadFileList adds the up entry only when
	 * this is false.
	 */
	private Boolean firstLvl = true;
	/**
	 * Folder names entered below the starting folder, pushed on descent and popped by the up
	 * entry, so its size equals the browser's depth.
	 */
	ArrayList<String> pathStack = new ArrayList<String>();
	/**
	 * Folder the browser currently lists; it starts at the external storage root and is cut back
	 * using pathStack on the way up.
	 */
	private File chooserPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
	private AlertDialog fileChooser;
	private ImageLoader imageLoader;
	private Dialog imageDialog;
	private ListView uploadFiles;
	/**
	 * Set by both extra constructors so the first screen built is the upload list instead of the
	 * menu; initUploadList clears it.
	 */
	private boolean startOnUpload = false;
	private DecimalFormat df = new DecimalFormat("#.##");
	/**
	 * Total of uploadList in MiB as last computed by countSize; the upload button refuses to send
	 * while it exceeds 5.
	 */
	private double countFileSize = 0d;
	private File sendFile;
	private String downloadUrl;
	private String downloadName;

	public CloudPrintFragment() {
		super();
	}

	/**
	 * Opens straight on the upload list with a local file. The file is kept only if it exists, and
	 * it is queued later in the onStart login callback.
	 */
	public CloudPrintFragment(File sendFile) {
		super();
		LogFactory.log(TAG, "sendFile:" + sendFile.getPath());
		setAppid("P0013");
		startOnUpload = true;
		if (sendFile.exists()) {
			this.sendFile = sendFile;
		}
	}

	/**
	 * Opens straight on the upload list and has initUploadList download the URL into the temp
	 * folder under fileName.
	 */
	public CloudPrintFragment(String downloadUrl, String fileName) {
		super();
		LogFactory.log(TAG, "downloadUrl:" + downloadUrl + ", downloadName:" + fileName);
		setAppid("P0013");
		startOnUpload = true;
		this.downloadUrl = downloadUrl;
		this.downloadName = fileName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.initView(inflater, container, savedInstanceState);

		/** 同意條款 */
		if (ClauseHelper.checkPass(getAppid())) {
			// Terms already accepted, so the first screen is built now.
			changeView(startOnUpload ? initUploadList() : initStep1());
		} else {
			// Otherwise the terms view is shown, and the handler passed to getClauseView builds
			// the same first screen when it receives a message.
			changeView(getClauseView("cloud_print_clause", //
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							changeView(startOnUpload ? initUploadList() : initStep1());
							super.handleMessage(msg);
						}
					}));
		}

		// testFlag belongs to the base class; it is true only when the app's VER setting is
		// exactly "1".
		testFlag = "1".equals(AppIniHelper.getValue(getAppid(), "VER"));

		// 初始化圖片
		imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton, initialised with default settings each time the
		// view is created; FileAdapter's thumbnails rely on it.
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(myActivity);
		imageLoader.init(config);
		return view;
	}

	/**
	 *=================================================================
	 * 建立選單View
	 * 
	 *=================================================================
	 */
	private View initStep1() {
		// Menu screen with three buttons: one opens the upload list plus file chooser, one
		// launches a mail app, and one shows the help slideshow.
		View cloudRootView = createSubView(R.layout.fragment_cloud_print_2);

		ImageView googleDriveBT = (ImageView) cloudRootView.findViewById(R.id.cloud_print_iv_menu01);
		ImageView emailBT = (ImageView) cloudRootView.findViewById(R.id.cloud_print_iv_menu02);
		ImageView helpBT = (ImageView) cloudRootView.findViewById(R.id.cloud_print_iv_menu03);

		googleDriveBT.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The upload list must be built first, because choosing a file notifies the
				// adapter that initUploadList attaches to uploadFiles.
				changeView(initUploadList());
				showFileChooser();
			}
		});

		emailBT.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns a launch intent for the app with this package name; a null result means
				// it is not installed, and an alert is shown instead.
				Intent emailIntent = Util.getAppStartIntent(myActivity, "com.google.android.gm");
				if (emailIntent != null) {
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					myActivity.startActivity(emailIntent);
				} else {
					showAlertMsg("您沒有安裝GMail");
				}
			}
		});

		helpBT.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showLegend(new int[] { R.drawable.android_help_drive_step01, R.drawable.android_help_drive_step02, R.drawable.android_help_drive_step03, });
			}
		});
		return cloudRootView;
	}

	private void showLegend(int[] resources) {
		// Level 2 makes backStep return to the menu.
		step = 2;

		View cloudRootView = createSubView(R.layout.fragment_cloud_print_legend);
		ViewFlow legendVF = (ViewFlow) cloudRootView.findViewById(R.id.viewflow);
		legendVF.setAdapter(new LegendAdapter(myActivity, resources), 0);
		legendVF.setFlowIndicator((CircleFlowIndicator) cloudRootView.findViewById(R.id.viewflowindic));
		// The handler given to setOverHandler calls backStep, the same path the back key takes.
		legendVF.setOverHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				backStep();
			}
		});
		changeView(cloudRootView);
	}

	private void showFileChooser() {
		// Lists the current chooserPath and opens a fresh dialog for it.
		showChooser(loadFileList());
	}

	/**
	 * Builds the dialog's entries for chooserPath: sub-folders get the folder icon, and files
	 * appear only if their extension passes. Entries are ordered newest first, with the up entry
	 * on top whenever the browser is below its starting folder.
	 */
	private List<Item> loadFileList() {
		Map<Long, Item> sortedList = new TreeMap<Long, Item>();
		try {
			// Creates the folder if it is missing; a SecurityException is only logged, and the
			// exists check below then decides.
			chooserPath.mkdirs();
		} catch (SecurityException e) {
			Log.e(TAG, "unable to write on the sd card ");
		}
		if (chooserPath.exists()) {
			String[] names = chooserPath.list(filter);
			// list returns null when the path cannot be read as a folder; that case is treated as
			// an empty folder.
			if (names == null) {
				names = new String[0];
			}
			for (int i = 0; i < names.length; i++) {
				Item item = new Item(chooserPath.getPath(), R.drawable.file_icon, names[i]);
				File sel = new File(chooserPath, names[i]);
				if (sel.isDirectory()) {
					item.icon = R.drawable.directory_icon;
				} else {
					if (!extensionFilter(sel)) {
						continue;
					}
				}
				// Negating the timestamp makes the TreeMap list the newest entries first. Entries
				// with the same modification time take the next free key, so every one is
				// kept.
				long key = item.file.lastModified() * -1;
				// Two files both modified at 1000 ms get keys -1000 and -999.
				while (sortedList.containsKey(key)) {
					key++;
				}
				sortedList.put(key, item);
			}
			if (!firstLvl) {
				// Long.MIN_VALUE + 1 sorts before any negated real timestamp, so the up entry
				// heads the list; showChooser recognises it by its name when no real entry of that
				// name exists.
				sortedList.put(Long.MIN_VALUE + 1, new Item("", R.drawable.directory_up, "回上頁"));
			}
		} else {
			Log.e(TAG, "path does not exist");
		}
		// values() follows key order, so the returned list is newest first.
		return new LinkedList<Item>(sortedList.values());
	}

	/**
	 * True only for names whose extension is in PASS_EXTENSION.
	 */
	private boolean extensionFilter(File file) {
		String fileName = file.getName();
		String extesion = getExtension(fileName);
		return PASS_EXTENSION.indexOf(extesion) >= 0;
	}

	private boolean extensionImageFilter(File file) {
		String fileName = file.getName();
		String extesion = getExtension(fileName);
		return IMAGE_EXTENSION.indexOf(extesion) >= 0;
	}

	/**
	 * Returns the text from the last dot on, dot included: "a.b.pdf" gives ".pdf", while "notes"
	 * and ".nomedia" (dot at index 0) give "".
	 */
	private String getExtension(String fileName) {
		String extesion = "";
		int lastIndex = fileName.lastIndexOf(".");
		if (lastIndex > 0) {
			extesion = fileName.substring(lastIndex);
		}
		return extesion;
	}

	private boolean isImage(File file) {
		return isImage(file.getName());
	}

	/**
	 * Same rule as getExtension followed by the IMAGE_EXTENSION lookup, applied to a bare name.
	 */
	private boolean isImage(String fileName) {
		int lastIndex = fileName.lastIndexOf(".");
		if (lastIndex > 0) {
			String extesion = fileName.substring(lastIndex);
			return IMAGE_EXTENSION.indexOf(extesion) >= 0;
		}
		return false;
	}

	/**
	 * Each call builds a new dialog and stores it in fileChooser, so a click handler can dismiss
	 * it before the next level opens.
	 */
	protected void showChooser(List<Item> fileList) {
		if (fileList == null) {
			Log.e(TAG, "No files loaded");
			return;
		}
		FileAdapter adapter = new FileAdapter(fileList);
		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		builder.setTitle("請選擇檔案");
		builder.setAdapter(adapter, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the same list the adapter shows, so the clicked row and the entry
				// read here agree.
				String chosenFile = fileList.get(which).name;
				File sel = new File(chooserPath + "/" + chosenFile);
				// A folder is entered: its name is pushed and the dialog is rebuilt for the new
				// path.
				if (sel.isDirectory()) {
					firstLvl = false;
					pathStack.add(chosenFile);
					// Present next level of directory if available
					chooserPath = new File(sel + "");
					fileChooser.dismiss();
					showChooser(loadFileList());
				} else if (chosenFile.equalsIgnoreCase("回上頁") && !sel.exists()) {
					String prevFolder = pathStack.remove(pathStack.size() - 1);
					// Cuts chooserPath at the last occurrence of the popped name:
					// /storage/DCIM/Camera with "Camera" popped becomes /storage/DCIM/, which File
					// normalises by dropping the trailing slash.
					chooserPath = new File(chooserPath.toString().substring(0, chooserPath.toString().lastIndexOf(prevFolder)));
					if (pathStack.isEmpty()) {
						firstLvl = true;
					}

					fileChooser.dismiss();
					showChooser(loadFileList());
				} else if (fileList.get(which).file.length() / 1024 / 1024 > 5) {
					showAlertMsg("檔案大小不能超過5MB");
				} else {
					// Adds without checking for duplicates, then recounts and redraws the list;
					// uploadFiles must already have been set by initUploadList.
					uploadList.add(fileList.get(which));
					countSize();
					((UploadAdapter) uploadFiles.getAdapter()).notifyDataSetChanged();
				}
			}
		});

		fileChooser = builder.show();
	}

	/**
	 * Full-screen dialog that pages through items starting at position; tapping a loaded image
	 * queues it (see ImageAdapter).
	 */
	private void showImagePager(int position, Item[] items) {
		imageDialog = new Dialog(myActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		View imagePagerView = inflater.inflate(R.layout.cloud_print_image_pager, container, false);
		ViewPager pager = (ViewPager) imagePagerView.findViewById(R.id.pager);
		pager.setAdapter(new ImageAdapter(getActivity(), items));
		pager.setCurrentItem(position);
		imageDialog.setContentView(imagePagerView);
		imageDialog.show();
	}

	/**
	 * Lists only image files in the folder, newest first. Images sharing a modification time
	 * collapse to one entry.
	 */
	private List<Item> getImageUrls(String filePath) {
		Map<Long, Item> sortedList = new TreeMap<Long, Item>();
		File path = new File(filePath);
		String[] files = path.list(filter);
		for (int i = 0; i < files.length; i++) {
			Item item = new Item(filePath, R.drawable.file_icon, files[i]);
			File file = item.file;
			if (file.isFile() && extensionImageFilter(file)) {
				// put overwrites an existing key, so of two images with the same time the one
				// listed later is kept.
				sortedList.put(item.file.lastModified() * -1, item);
			}
		}
		return new LinkedList<Item>(sortedList.values());
	}

	/**
	 *=================================================================
	 * 上傳清單View
	 * 
	 *=================================================================
	 */
	public View initUploadList() {
		// Runs off the UI thread so the download does not block the screen; any UI work is posted
		// back through runOnUiThread.
		Thread downloadUrlThread = new Thread() {
			public void run() {
				try {
					TimeUnit.MILLISECONDS.sleep(500);
				} catch (InterruptedException e) {
				}

				myActivity.runOnUiThread(new Thread() {
					@Override
					public void run() {
						showLoading();
					}
				});

				// Set only by the URL constructor and cleared right after saving, so a later call
				// to initUploadList does not download again.
				if (downloadName != null) {

					Log.i(TAG, "downloadUrl:" + downloadUrl);
					InputStream is = new ByteArrayInputStream(Util.getWebFile(downloadUrl));
					String savedPath = Util.saveFile(TMP_FOLDER_NAME + File.separatorChar + downloadName, is);
					// A null save path becomes an empty File, which fails exists() and skips the
					// add.
					File obj = new File(savedPath == null ? "" : savedPath);
					downloadName = null;
					//回存
					if (obj.exists()) {
						if (obj.length() / 1024 / 1024 > 5) {
							showAlertMsg("檔案大小不能超過5MB");
						} else {
							uploadList.add(new Item(obj.getParent(), R.drawable.file_icon, obj.getName()));
							// The adapter is attached later in this method on the UI thread and
							// may not be there yet; the item still sits in uploadList and appears
							// when the adapter next reads it.
							if (uploadFiles != null && uploadFiles.getAdapter() != null) {
								myActivity.runOnUiThread(new Thread() {
									@Override
									public void run() {
										((UploadAdapter) uploadFiles.getAdapter()).notifyDataSetChanged();
										countSize();
									}
								});

							}
						}
					}
				}
				// Runs whether or not anything was downloaded, pairing with the showLoading call
				// above.
				dismissLoading();
			}
		};
		downloadUrlThread.start();

		step = 3;

		startOnUpload = false;
		final View cloudPrintUploadLayout = createSubView(R.layout.fragment_cloud_print_upload, true);

		final LinearLayout functionLL = (LinearLayout) cloudPrintUploadLayout.findViewById(R.id.cloud_print_ll_function);
		final FImageButton editBT = (FImageButton) cloudPrintUploadLayout.findViewById(R.id.cloud_print_iv_edit);
		final FImageButton doneBT = (FImageButton) cloudPrintUploadLayout.findViewById(R.id.cloud_print_iv_done);

		// Edit and done swap their visibility, and both toggle the adapter's delete mode, so each
		// press flips it; the function bar stays hidden while deleting.
		editBT.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.INVISIBLE);
				doneBT.setVisibility(View.VISIBLE);
				functionLL.setVisibility(View.INVISIBLE);
				((UploadAdapter) uploadFiles.getAdapter()).changeDeleteMode();
			}
		});
		doneBT.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.INVISIBLE);
				editBT.setVisibility(View.VISIBLE);
				functionLL.setVisibility(View.VISIBLE);
				((UploadAdapter) uploadFiles.getAdapter()).changeDeleteMode();
			}
		});
		cloudPrintUploadLayout.findViewById(R.id.cloud_print_iv_reselect).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFileChooser();
			}
		});

		// Checks for an empty list and then the exact MiB total from countSize before starting the
		// send.
		cloudPrintUploadLayout.findViewById(R.id.cloud_print_iv_upload).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uploadList.size() == 0) {
					showAlertMsg("請選擇上傳檔案");
				} else if (countFileSize > 5) {
					showAlertMsg("檔案大小不能超過5MB");
				} else {
					((UploadAdapter) uploadFiles.getAdapter()).startSend();
				}
			}
		});

		UploadAdapter adapter = new UploadAdapter();
		// uploadFiles is reassigned each time this screen is built, and every other method reaches
		// the adapter through it.
		uploadFiles = (ListView) cloudPrintUploadLayout.findViewById(R.id.cloud_print_ll_file_list);
		uploadFiles.setAdapter(adapter);
		countSize(cloudPrintUploadLayout);

		return cloudPrintUploadLayout;
	}

	/**
	 * Uses showFrame from the base class; countSize(View) does nothing if that view holds no size
	 * label.
	 */
	private void countSize() {
		countSize(showFrame);
	}

	/**
	 * Sums the bytes of every queued file, converts to MiB and shows up to two decimals: 3,145,728
	 * + 1,572,864 bytes = 4.5 MiB, shown as "4.5". countFileSize is updated only when the label is
	 * found.
	 */
	private void countSize(View v) {
		View totalSize = v.findViewById(R.id.cloud_print_tv_size);
		if (totalSize != null) {
			countFileSize = 0d;
			for (Item i : uploadList) {
				countFileSize += i.file.length();
			}
			countFileSize = countFileSize / 1024 / 1024;
			((TextView) totalSize).setText(df.format(countFileSize));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Queues the constructor's file only after checkNetwork passes and loginCheck calls back;
		// sendFile is cleared after queuing so a later onStart cannot add it twice.
		if (checkNetwork()) {
			loginCheck(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (sendFile != null) {
						if (sendFile.length() / 1024 / 1024 > 5) {
							showAlertMsg("檔案大小不能超過5MB");
						} else {
							uploadList.add(new Item(sendFile.getParent(), R.drawable.file_icon, sendFile.getName()));
							sendFile = null;
							// uploadFiles is null until initUploadList runs; the queued item still
							// shows once the adapter is built.
							if (uploadFiles != null) {
								((UploadAdapter) uploadFiles.getAdapter()).notifyDataSetChanged();
							}
						}
					}
				}
			}, goLoginHandler);
		}
	}

	@Override
	public boolean backStep() {
		// The switch reads step before the decrement. From 3, step resets to 1 and the cached menu
		// shows, or the fragment is left if the menu was never built because it opened on the
		// upload list. From 2, the decrement gives 1 and the menu returns. From 1, the fragment is
		// left. Any other value shows the menu and resets step to 1. Every branch reports the back
		// press as handled.
		switch (step--) {
		case 3:
			step = 1;
			if (views.containsKey(R.layout.fragment_cloud_print_2)) {
				changeView(views.get(R.layout.fragment_cloud_print_2));
			} else {
				myActivity.backView();
			}
			break;
		case 2:
			changeView(views.get(R.layout.fragment_cloud_print_2));
			break;
		case 1:
			myActivity.backView();
			break;
		default:
			changeView(views.get(R.layout.fragment_cloud_print_2));
			step = 1;
			break;
		}
		return true;
	}

	@Override
	public void onResume() {
		// Recounts before resuming so the label matches the files' current sizes.
		countSize();
		super.onResume();
	}

	/**
	 * One upload job per item. startSend submits it to a pool, so it runs as a Runnable and writes
	 * its outcome into item.statusCode for the checker thread to read.
	 */
	class SendThread extends Thread {
		private Long startTime;
		private Item item;
		private int defaultTimeout;
		private View fileView;

		public SendThread(Long startTime, int defaultTimeout, Item item, View fileView) {
			this.startTime = startTime;
			this.defaultTimeout = defaultTimeout;
			this.item = item;
			this.fileView = fileView;
		}

		@Override
		public void run() {
			// All jobs share the batch's start time and split one budget: with a 30 s timeout and
			// 12,000 ms already gone, the connection gets 18,000 ms for connecting and for each
			// read. Once the budget is spent nothing is sent, and statusCode keeps its default.
			int timeOutMil = defaultTimeout * 1000;
			Date now = new Date();
			long countMil = now.getTime() - startTime;
			if (countMil < timeOutMil) {
				sendServer((int) (timeOutMil - countMil), item);
			}
		}

		/**
		 * Reports a completed upload to the URL in the FAMI_ORDER setting: the parameters become
		 * JSON, are Base64-encoded and sent as json_info. Returns true only on HTTP 200 with
		 * STATUS_CODE 0000; otherwise it leaves the server's code, or F9999 when the call or
		 * parsing fails, in item.statusCode.
		 */
		private boolean sendFamiLog(String pincode, String fileName, String validStart, String validEnd) throws JSONException, ParseException {
			Map<String, String> param = new HashMap<String, String>();
			param.put("APP_ID", getAppid());
			param.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
			param.put("PINCODE", pincode);
			param.put("FILE_NAME", fileName);
			param.put("VALID_START_DATE", validStart);
			param.put("VALID_END_DATE", validEnd);
			// the token is left out of the log
			Map<String, String> logParam = new HashMap<String, String>(param);
			logParam.remove("TOKEN");
			Log.i(TAG, "sendFamiLog:" + Util.bean2JSONStr(logParam));
			Map<String, String> reqParam = new HashMap<String, String>();
			reqParam.put("json_info", Util.string2Base64(Util.bean2JSONStr(param)));
			ResponseBean response = Util.getWebContent(2, AppIniHelper.getValue(getAppid(), "FAMI_ORDER"), reqParam);
			try {
				JSONObject obj;
				// Preset so that every exit short of success leaves a failure code.
				item.statusCode = "F9999";
				if (response != null && response.getStatusCode() == 200) {
					obj = new JSONObject(response.getContent());
					if ("0000".equals(Util.getJSONValue(obj, "STATUS_CODE"))) {
						return true;
					} else {
						Log.d(TAG, "famiserver result:" + obj.toString());
						item.statusCode = Util.getJSONValue(obj, "STATUS_CODE");
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "send famiport server fail, exception => " + e.toString(), e);
			}
			return false;
		}

		/**
		 * Posts one file as multipart form data with four parts (xml_info, account, password,
		 * upd_file), then parses the UPLOAD_DATA element of the XML reply. On 0000 it calls
		 * sendFamiLog, and statusCode becomes 0000 only after both steps succeed.
		 */
		private void sendServer(int timeOutMil, Item item) {
			String result = "";
			File file = item.file;

			//取號
			String fileNo = RandomStringUtils.random(10, FILE_NO_CHARE);
			String fileName = new Date().getDate() + getExtension(file.getName());

			String PREFIX = "--";
			String BOUNDARY = "*****";
			DataOutputStream ds = null;
			FileInputStream fStream = null;
			java.io.InputStream is = null;
			HttpURLConnection conn = null;
			try {
				String encoding = "big5";
				StringBuffer xmlInfo = new StringBuffer();
				xmlInfo.append("<UPLOAD_DATA>") //
					.append("<VENDOR_ID>").append("YOUR_VENDOR_ID").append("</VENDOR_ID>") //
					.append("<XML_DATE>").append(Util.getTime("yyyy/MM/dd HH:mm:ss")).append("</XML_DATE>") //
					.append("<STATIS_CODE>").append("0000").append("</STATIS_CODE>") //
					.append("<STATUS_DESC>").append("</STATUS_DESC>") //
					.append("<FILE_NO>").append(fileNo).append("</FILE_NO>") //
					.append("<FILE_NAME>").append(fileName).append("</FILE_NAME>") //
					.append("</UPLOAD_DATA>");
				String uploadUrl = AppIniHelper.getValue(getAppid(), "UPLOAD_DOC");
				URL url = new URL(uploadUrl);
				// Installs a TLS context whose trust manager forwards to the platform default.
				// setDefaultSSLSocketFactory changes the default for every HttpsURLConnection
				// opened later in the process, not only this one.
				SSLContext sslcontext = SSLContext.getInstance("TLS");
				sslcontext.init(null, new TrustManager[] { new EasyX509TrustManager(null) }, new SecureRandom());
				SSLSocketFactory sf = sslcontext.getSocketFactory();
				HttpsURLConnection.setDefaultSSLSocketFactory(sf);

				conn = (HttpURLConnection) url.openConnection();
				/* 允許Input、Output，不使用Cache */
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");

				conn.setRequestProperty("Connection", "Keep-Alive");
				// Both timeouts take the remaining budget computed in run.
				conn.setConnectTimeout(timeOutMil);
				conn.setReadTimeout(timeOutMil);
				conn.setRequestProperty("Charset", encoding);
				// Each part below starts with "--" plus this boundary, and the body ends with the
				// boundary followed by "--".
				conn.setRequestProperty("Content-Type", "multipart/form-data,boundary=" + BOUNDARY);

				ds = new DataOutputStream(conn.getOutputStream());
				ds.writeBytes(PREFIX + BOUNDARY + "\r\n");
				ds.writeBytes("Content-Disposition: form-data, name=\"xml_info\"" + "\r\n");
				ds.writeBytes("\r\n");
				ds.writeBytes(xmlInfo.toString());
				ds.writeBytes("\r\n");
				ds.writeBytes(PREFIX + BOUNDARY + "\r\n");
				ds.writeBytes("Content-Disposition: form-data, name=\"account\"" + "\r\n");
				ds.writeBytes("\r\n");
				ds.writeBytes("YOUR_ACCOUNT");
				ds.writeBytes("\r\n");
				ds.writeBytes(PREFIX + BOUNDARY + "\r\n");
				ds.writeBytes("Content-Disposition: form-data, name=\"password\"" + "\r\n");
				ds.writeBytes("\r\n");
				ds.writeBytes("YOUR_PASSWORD");
				ds.writeBytes("\r\n");

				/* setup send file */
				byte[] buffer = new byte[4096];
				ds.writeBytes(PREFIX + BOUNDARY + "\r\n");

				ds.writeBytes("Content-Disposition: form-data, name=\"upd_file\";filename=\"" + fileName + "\"\r\n");

				ds.writeBytes("\r\n");
				fStream = new FileInputStream(file);
				int length = -1;
				/* 從檔案讀取資料到DataOutputStream */
				while ((length = fStream.read(buffer)) != -1) {
					/* 將資料寫入DataOutputStream中 */
					ds.write(buffer, 0, length);
				}
				ds.writeBytes("\r\n");
				fStream.close();
				ds.flush();
				// Closing boundary; getInputStream below completes the request and returns the
				// reply.
				ds.writeBytes(PREFIX + BOUNDARY + PREFIX + "\r\n");

				is = conn.getInputStream();
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				int c = is.read();
				while (c != -1) {
					bas.write(c);
					c = is.read();
				}
				// The reply is read byte by byte into memory and decoded as UTF-8 before XML
				// parsing.
				result = new String(bas.toByteArray(), "utf8");
				Log.d("CloudPrintFragment", "result：" + result);
				// A reply without UPLOAD_DATA or STATUS_CODE throws here and lands in the generic
				// catch.
				Map<String, Object> map = (Map<String, Object>) Util.convertXml2Map(result).get("UPLOAD_DATA");
				result = map.get("STATUS_CODE").toString().trim();
				if ("0000".equals(result)) {

					//發送完成，送LOG
					boolean logResult = sendFamiLog(//
						(String) map.get("PINCODE"), //
						file.getName(), //
						(String) map.get("VALID_START_DATE"), //
						(String) map.get("VALID_END_DATE") //
					);
					if (!logResult) {
						// statusCode keeps the code sendFamiLog set, so the item counts as failed
						// even though the file itself was accepted.
						return;//log送失敗
					}

					//清空tmp檔
					item.statusCode = result;
					// Success empties and removes the temp folder, which also holds any file
					// downloaded by initUploadList.
					File dir = new File(Util.getLocalPath(), TMP_FOLDER_NAME);
					if (dir.exists() && dir.isDirectory()) {
						File[] files = dir.listFiles();
						for (File f : files) {
							f.delete();
						}
						dir.delete();
					}
				} else {
					item.statusCode = result;
				}
			} catch (java.io.InterruptedIOException e) {
				// InterruptedIOException includes socket timeouts, which are reported as F9800.
				item.statusCode = "F9800";
				Log.e(TAG, "send to server fail, exception => " + e.toString());
			} catch (Exception e) {
				// Other failures keep any code already set; the field starts as F9900.
				if ("".equals(item.statusCode)) {
					item.statusCode = "F9900";
				}
				Log.e(TAG, "send to server fail, exception => " + e.toString());
			} finally {
				// Closes the streams and disconnects on every path, including the early return
				// after a failed log.
				closeQuietly(fStream);
				closeQuietly(ds);
				closeQuietly(is);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		private void closeQuietly(java.io.Closeable c) {
			if (c != null) {
				try {
					c.close();
				} catch (java.io.IOException e) {
				}
			}
		}
	}

	/**
	 * Draws uploadList directly and owns the send batch; itemViews remembers the last row drawn
	 * for each Item so startSend can show progress on it.
	 */
	class UploadAdapter extends BaseAdapter {

		private boolean deleteMode = false;
		private Map<Item, View> itemViews = new HashMap<Item, View>();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call instead of reusing convertView, so no old delete or
			// message state carries over; itemViews then points at the newest row for the item.
			convertView = LayoutInflater.from(myActivity).inflate(R.layout.upload_list_item, null);
			TextView fileName = (TextView) convertView.findViewById(R.id.cloud_print_tv_name);
			TextView delete = (TextView) convertView.findViewById(R.id.cloud_print_tv_delete);
			TextView fileSize = (TextView) convertView.findViewById(R.id.cloud_print_tv_file_size);

			if (deleteMode) {
				delete.setVisibility(View.VISIBLE);
			} else {
				delete.setVisibility(View.GONE);
			}
			Item it = uploadList.get(position);
			// Keyed by Item.equals, so two queued entries for the same file share one view.
			itemViews.put(it, convertView);
			convertView.setTag(it.file);
			fileName.setText(it.name);
			fileSize.setText(df.format(it.file.length() * 1d / 1024 / 1024) + "MB");
			delete.setTag(it);
			delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag is the row's Item; remove drops the first entry equal to it.
					deleteProc(v.getTag());
				}
			});
			// msg is filled by the checker thread after a send.
			if (!Util.isBlank(it.msg)) {
				TextView msg = (TextView) convertView.findViewById(R.id.cloud_print_tv_msg);
				msg.setText(it.msg);
				msg.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		private void deleteProc(Object item) {
			if (item == null) {
				return;
			}
			uploadList.remove(item);
			countSize();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return uploadList.size();
		}

		@Override
		public Object getItem(int position) {
			return uploadList.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		public void changeDeleteMode() {
			deleteMode = !deleteMode;
			notifyDataSetChanged();
		}

		public void startSend() {
			// Submits one SendThread per queued item to a pool of ten, all sharing one start time
			// and a 30 s budget, then hands the waiting to checkThread so the UI thread is not
			// blocked.
			showLoading();
			int count = 0;
			int maxThread = 10;
			int defaultTimeout = 30;
			ExecutorService threadPool = Executors.newFixedThreadPool(maxThread);//固定執行緒池
			Long startTime = new Date().getTime();
			List<SendThread> emptyThreads = new LinkedList<SendThread>();
			List<Future> futures = new LinkedList<Future>();//提交執行緒池檢查執行狀況
			for (int i = 0; i < uploadList.size(); i++) {
				Item item = uploadList.get(i);
				View cloudPrintListItem = null;
				// A row that was never drawn has no view; its job gets null, and its result
				// appears only in the summary count.
				if (itemViews.containsKey(item)) {
					cloudPrintListItem = itemViews.get(item);
					ProgressBar pb = (ProgressBar) cloudPrintListItem.findViewById(R.id.cloud_print_pb);
					pb.setVisibility(View.VISIBLE);
					TextView msg = (TextView) cloudPrintListItem.findViewById(R.id.cloud_print_tv_msg);
					msg.setText("");
					msg.setVisibility(View.GONE);
				}
				emptyThreads.add(new SendThread(startTime, defaultTimeout, item, cloudPrintListItem));
				futures.add(threadPool.submit(emptyThreads.get(emptyThreads.size() - 1)));
				count += item.file.length();
			}
			Thread checkThread = new Thread() {
				@Override
				public void run() {
					// shutdown stops new jobs. After 30 s, unfinished jobs are interrupted by
					// shutdownNow and given up to 30 s more, followed by a 2 s pause before
					// results are read.
					threadPool.shutdown();
					try {
						if (!threadPool.awaitTermination(defaultTimeout, TimeUnit.SECONDS)) {// 所有的任務在指定的時間內完成
							threadPool.shutdownNow();
							threadPool.awaitTermination(defaultTimeout, TimeUnit.SECONDS);
						}
					} catch (InterruptedException e) {
						threadPool.shutdownNow();// 還是沒完成，要發出interrupt信號
					}
					try {
						TimeUnit.SECONDS.sleep(2L);
					} catch (InterruptedException e) {
					}
					final List<Item> sentItems = new LinkedList<Item>();
					int successCount = 0;
					for (SendThread st : emptyThreads) {
						// Only 0000 counts as sent; any other code is shown through getErrorMsg.
						if ("0000".equals(st.item.statusCode)) {
							successCount++;
							st.item.msg = "傳送成功！！";
							sentItems.add(st.item);
						} else {
							st.interrupt();//執行緒結束失敗執行緒
							st.item.msg = "傳送失敗:" + getErrorMsg(st.item.statusCode);
						}
						//換成view顯示傳輸狀態
						if (st.fileView != null) {
							// View changes are posted to the UI thread.
							myActivity.runOnUiThread(new Thread() {
								@Override
								public void run() {
									TextView msg = (TextView) st.fileView.findViewById(R.id.cloud_print_tv_msg);
									msg.setVisibility(View.VISIBLE);
									msg.setText(st.item.msg);
									ProgressBar pb = (ProgressBar) st.fileView.findViewById(R.id.cloud_print_pb);
									pb.setVisibility(View.GONE);
								}
							});
							Log.i(TAG, "change msg => " + st.item.msg);
						}
					}
					dismissLoading();
					final String showMsg = "總共傳送" + emptyThreads.size() + "筆, " + "成功" + successCount + "筆";
					myActivity.runOnUiThread(new Thread() {
						@Override
						public void run() {
							// Sent items leave the queue and failed ones stay, so pressing upload
							// again retries only those.
							for (Item it : sentItems) {
								uploadList.remove(it);
							}
							((UploadAdapter) uploadFiles.getAdapter()).notifyDataSetChanged();//更新列表
							countSize();
							// One button's handler opens the bill screen; the other button has no
							// handler.
							Util.showConfirmDialog(myActivity, //
								"注意", //
								showMsg, //
								"查看便利帳單", //
								new Handler() {
									@Override
									public void handleMessage(Message msg) {
										myActivity.goToBill();
									}
								}, //
								"繼續列印", //
								null//
							);
						}
					});

				}
			};
			checkThread.start();
		}

	}

	/**
	 * Rows for the chooser dialog over a fixed list; image files also get a thumbnail request to
	 * the shared imageLoader.
	 */
	class FileAdapter extends BaseAdapter {

		private List<Item> fileList;

		public FileAdapter(List<Item> list) {
			fileList = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = LayoutInflater.from(myActivity).inflate(R.layout.file_list_item, null);
			TextView name = (TextView) convertView.findViewById(R.id.file_list_tv_name);
			ImageView image = (ImageView) convertView.findViewById(R.id.file_list_iv_image);
			Item file = fileList.get(position);
			name.setText(file.name);
			if (isImage(file.file)) {
				imageLoader.displayImage("file://" + file.file.getPath(), image);
			}
			image.setImageDrawable(getResources().getDrawable(file.icon));
			return convertView;
		}

		@Override
		public int getCount() {
			return fileList.size();
		}

		@Override
		public Object getItem(int position) {
			return fileList.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

	}

	/**
	 * Pages for showImagePager. Each page loads its image from disk, and once it has loaded,
	 * tapping it queues that Item under the 5 MiB rule.
	 */
	private class ImageAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		private DisplayImageOptions options;
		private Item[] images = null;

		ImageAdapter(Context context, Item[] images) {
			this.inflater = LayoutInflater.from(context);
			this.images = images;
			// Placeholders for an empty URI or a failure, view reset before loading, disk cache,
			// exact scaling, RGB_565 decoding, EXIF orientation and a 300 ms fade-in.
			options = new DisplayImageOptions.Builder() //
				.showImageForEmptyUri(R.drawable.ic_empty) //
				.showImageOnFail(R.drawable.ic_error) //
				.resetViewBeforeLoading(true) //
				.cacheOnDisk(true) //
				.imageScaleType(ImageScaleType.EXACTLY) //
				.bitmapConfig(Bitmap.Config.RGB_565) //
				.considerExifParams(true) //
				.displayer(new FadeInBitmapDisplayer(300)) //
				.build();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			// The tag carries the Item to the click handler that is set after loading.
			imageView.setTag(images[position]);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			ImageLoader.getInstance().displayImage("file://" + images[position].file.getPath(), imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					String message = null;
					switch (failReason.getType()) {
					case IO_ERROR:
						message = "Input/Output error";
						break;
					case DECODING_ERROR:
						message = "Image can't be decoded";
						break;
					case NETWORK_DENIED:
						message = "Downloads are denied";
						break;
					case OUT_OF_MEMORY:
						message = "Out Of Memory error";
						break;
					case UNKNOWN:
						message = "Unknown error";
						break;
					}
					Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();

					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
					// The click handler exists only after a successful load, so an image that
					// failed to load cannot be queued from here.
					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (((Item) v.getTag()).file.length() / 1024 / 1024 > 5) {
								showAlertMsg("檔案大小不能超過5MB");
							} else {
								uploadList.add((Item) v.getTag());
								imageDialog.dismiss();
								countSize();
							}
						}
					});
				}
			});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	//檔案清單內物件
	private class Item {
		public String path;
		public int icon;
		public String name;
		public File file;
		public String msg;
		/**
		 * Starts as F9900, so an item whose job never ran is reported with that code.
		 */
		public String statusCode = "F9900";

		/**
		 * file is path + separator + name; the up entry has an empty path.
		 */
		public Item(String path, Integer iconName, String file) {
			this.path = path;
			this.icon = iconName;
			this.name = file;
			this.file = new File(path + File.separatorChar + file);
		}

		@Override
		public String toString() {
			return this.name;
		}

		/**
		 * Hash and equality use only path and name, so Items for the same file are equal whatever
		 * their status, icon or message; uploadList.remove and itemViews rely on this.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Item other = (Item) obj;
			if (path == null) {
				if (other.path != null)
					return false;
			} else if (!path.equals(other.path))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}
	}

	/**
	 * Returns the mapped message for a known code and the code itself otherwise.
	 */
	private String getErrorMsg(String statusCode) {
		if (msgQueue.containsKey(statusCode)) {
			return msgQueue.get(statusCode);
		}
		return statusCode;
	}

	/**
	 * Wraps the first trust manager from a TrustManagerFactory built with the given keystore and
	 * forwards all three checks to it; sendServer passes null, which makes the factory use the
	 * platform's default trust store.
	 */
	class EasyX509TrustManager implements X509TrustManager {
		/**
		 * 取得X509交易管理器
		 */
		private X509TrustManager standardTrustManager = null;

		/**
		 * 建構式
		 *
		 * @param keystore
		 *            Keystore
		 * @throws NoSuchAlgorithmException
		 *             NoSuch Algorithm Exception
		 * @throws KeyStoreException
		 *             Key Store Exception
		 */
		public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
			super();
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keystore);
			TrustManager[] trustmanagers = factory.getTrustManagers();
			// An empty result is reported as NoSuchAlgorithmException, and the cast below takes
			// the first manager as X509.
			if (trustmanagers.length == 0) {
				throw new NoSuchAlgorithmException("no trust manager found");
			}
			standardTrustManager = (X509TrustManager) trustmanagers[0];
		}

		/**
		 * @see X509TrustManager#checkClientTrusted(X509Certificate[],
		 *      String authType)
		 */
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			standardTrustManager.checkClientTrusted(certificates, authType);
		}

		/**
		 * @see X509TrustManager#checkServerTrusted(X509Certificate[],
		 *      String authType)
		 */
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			standardTrustManager.checkServerTrusted(certificates, authType);
		}

		/**
		 * @see X509TrustManager#getAcceptedIssuers()
		 */
		public X509Certificate[] getAcceptedIssuers() {
			return this.standardTrustManager.getAcceptedIssuers();
		}
	}
}
