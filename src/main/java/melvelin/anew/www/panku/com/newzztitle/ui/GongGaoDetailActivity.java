/*
 * Shows a server page in a WebView and downloads files that the page offers. onCreate loads
 * ServerUrls.BASE plus the "link" extra, showing the progress dialog while each page loads. When
 * the WebView offers a download, the URL is kept in downloadUrl and fetched right away, or later
 * from onRequestPermissionsResult once storage permission is granted. downloadFile gets a file
 * name from fileNameOf, queues the download into a folder on external storage, and passes the
 * finished file to FileOpener.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.http.client.Headers;
import com.http.client.Http;

import java.io.File;
import java.io.IOException;

import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.FileOpener;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;

public class GongGaoDetailActivity extends AppCompatActivity {

	private ProgressDialog progressDialog;

	/**
	 * Keeps the last offered URL so that onRequestPermissionsResult can start that download after
	 * the permission dialog returns.
	 */
	private String downloadUrl;

	// 根据下载链接下载文件
	private void downloadFile(String url) {
		// fileNameOf checks the name against this same folder path.
		String folder = Environment.getExternalStorageDirectory().getPath()+"/ZzzcForUser/file/";
		String fileName = fileNameOf(folder, url);
		// null means the URL gave no usable name, so nothing is queued.
		if (fileName == null) {
			Toast.makeText(GongGaoDetailActivity.this, "服务器忙，下载失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// onStart shows the dialog, and finish, cancel and error all hide it; only onFinish opens
		// the file.
		Http.newDownloadQueue().add(
				3, 
				Http.createDownloadRequest( url, folder, 
						fileName, false, false),
				new com.http.client.download.DownloadListener(){

					@Override
					public void onFinish(int downloadId, String filePath) {
						Log.e("devlog", "下载完成-----filePath:"+filePath);
						hideProgress();
						openFile(filePath);
					}

					@Override
					public void onProgress(int downloadId, int progress, long fileCount) {
						Log.e("devlog", "下载中："+progress);
					}

					@Override
					public void onStart(int downloadId, boolean isResume, long beforeLength, Headers responseHeaders,
								  long allCount) {
						Log.e("devlog", "开始下载！");
						showProgress();
					}

					@Override
					public void onCancel(int downloadId) {
						Log.e("devlog", "下载取消-----::");
						hideProgress();
					}

					@Override
					public void onDownloadError(int downloadId, Exception exception) {
						hideProgress();
						Toast.makeText(GongGaoDetailActivity.this, "服务器忙，下载失败", Toast.LENGTH_SHORT).show();
						Log.e("devlog", "exception:"+exception);
					}
					
				});
	}

	private void openFile(String filePath){
		FileOpener.open(this, filePath);
	}

	// 取链接最后一段作为文件名，并确保文件仍在下载目录内
	private static String fileNameOf(String folder, String url) {
		if (url == null) {
			return null;
		}
		String name = new File(url.substring(url.lastIndexOf("/") + 1)).getName();
		// An empty name, "." or ".." would name the folder or its parent rather than a file.
		if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
			return null;
		}
		try {
			// Canonical paths resolve ".." and links, and the target's parent must be the folder
			// itself. For example, "report.pdf" in this folder passes and returns "/report.pdf".
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			if (!base.equals(target.getParentFile())) {
				return null;
			}
		} catch (IOException e) {
			// A path that cannot be resolved is refused in the same way as a bad name.
			return null;
		}
		return "/" + name;
	}

	//开始显示进度条
	public void showProgress(){
		// One dialog serves the page and the downloads, so hideProgress always reaches the shown one.
		if (progressDialog == null) progressDialog  = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("请稍候...");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	//关闭进度条
	public void hideProgress(){
		// progressDialog is null until showProgress has run.
		if (progressDialog !=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gonggao_detail);

		ActivityHelper.setupWindow(this);

		((TextView)findViewById(R.id.title_txt)).setText("资讯内容");

		Logger.logErrorToFile("公告详情，是一个webVfiew：");
		ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		getIntent().getStringExtra("tv_wt_title");

		final String url = getIntent().getStringExtra("link");
        final WebView webview = (WebView) findViewById(R.id.webview);

		// 用内嵌浏览器加载链接
		NetworkUtil.checkNetwork(GongGaoDetailActivity.this);
		// The "link" extra is appended to BASE as a path; if the extra is missing, the text "null"
		// is appended.
		webview.loadUrl(ServerUrls.BASE + url);
		// onPageStarted and onPageFinished keep the dialog up during each page load, and
		// hideProgress does nothing if the dialog was never created.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				hideProgress();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgress();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		webview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Log.e("devlog", "执行开始下载方法，下载的url："+url);
				downloadUrl = url;
				// Without WRITE_EXTERNAL_STORAGE, both permissions are requested under code 2 and
				// the download waits for onRequestPermissionsResult.
				if (ContextCompat.checkSelfPermission(GongGaoDetailActivity.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(GongGaoDetailActivity.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
									Manifest.permission.READ_PHONE_STATE}, 2);
				}else {
					downloadFile(url);
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first result is checked, which is WRITE_EXTERNAL_STORAGE because it was
		// requested first; requestCode is not examined. On a grant, the stored URL is downloaded.
		if (grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			downloadFile(downloadUrl);
		}else {
			Toast.makeText(getBaseContext(),"禁止存储权限可能导致无法正常使用该APP",Toast.LENGTH_SHORT).show();
		}
	}
}
