package se.telsalio.xbmcupdater;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends Activity 
{
	// Constants
	private final String XBMC_MIRRORS_URL = System.getProperty("xbmc.mirrors.url", "https://mirrors.kodi.tv/");
	
	private final String XBMC_ANDROID_URL = "android/";
	
	private final String XBMC_NIGHTLIES_URL = "nightlies/";
	private final String XBMC_RELEASES_URL = "releases/";
	
	private final String XBMC_APK_FILE_START = "kodi-";
	private final String XBMC_APK_FILE_END = ".apk";
	private final String XBMC_APK_FILE_PRE_CPU_SIGN = "-";

	private final String XBMC_PACKAGE_NAME = "org.xbmc.kodi";

	private final String INSTALLED_XBMC_DATA_KEY = "INSTALLED_XBMC_VERSION";
	private final String DOWNLOADED_XBMC_DATA_KEY = "DOWNLOADED_XBMC_VERSION";
	
	private final String DOWNLOAD_DIR = "xbmcupdater/";

	private final String FILE_PATH = "file://";

	private final String CPU_ARM = "arm";
	private final String CPU_X86 = "x86";
	
	// Variables
	private String currentXBMCVersionStr;
	private String newestXBMCVersionStr;
	private String newestXBMCVersionURLStr;
	private String downloadedXBMCVersionStr;

	private String downloadDir;
	private String xbmcURL;

	private String cpuType = CPU_ARM;
	private String buildChannel = XBMC_NIGHTLIES_URL;

	// When the download has been completed this method will be called
	BroadcastReceiver onCompleteDownload = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			getDownloadedXBMCVersion();
			installXBMC();
		}
	};

	// When the installations has completed this method will be called
	BroadcastReceiver onCompleteInstall = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			// Only the XBMC package being added or replaced is the installation
			if (!XBMC_PACKAGE_NAME.equals(intent.getData().getSchemeSpecificPart()))
			{
				return;
			}

			// Save current installed XBMC version
			currentXBMCVersionStr = readData(DOWNLOADED_XBMC_DATA_KEY);
			writeData(INSTALLED_XBMC_DATA_KEY, currentXBMCVersionStr);

			// Delete downloaded files
			clearDir(downloadDir);
			
			// Update GUI
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// init GUI components
		initGuiComponents();
		
		// Init directory variables
		downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + DOWNLOAD_DIR;
		Log.i("onCreate", downloadDir);
		createDirIfNotExists(downloadDir);
		
		refresh();
	}

	@Override
	protected void onDestroy() 
	{
		// Stop listening for finished downloads and installations
		unregisterReceiverIfRegistered(onCompleteDownload);
		unregisterReceiverIfRegistered(onCompleteInstall);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	private void initGuiComponents()
	{
		// Initialize refresh button
		Button refreshBtn = (Button) findViewById(R.id.refreshBtn);
		refreshBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				refresh();
			}
		});
		
		// Initialize install/update button
		Button installBtn = (Button) findViewById(R.id.installBtn);
		installBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				downloadAndInstallXBMC();
			}
		});
		
		// Create an ad.
		AdView adView = (AdView)findViewById(R.id.adView);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);		
	}
	
	private void refresh()
	{
		// Start a separate thread so it doesn't slow down the GUI.
		new Thread(new Runnable() 
		{
			public void run() 
			{
				currentXBMCVersionStr = getString(R.string.not_available);
				newestXBMCVersionStr = getString(R.string.not_available);
				
				// Get installed XBMC version
				getInstalledXBMCVersion();

				// Get newest XBMC version
				getNewestXBMCVersion();
			}
		}).start();
	}
	
	private void downloadAndInstallXBMC()
	{					
		// Download and install XBMC
		downloadXBMC();		
	}
	
	private void downloadXBMC()
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{	
				try
				{
				   DownloadManager.Request request = new DownloadManager.Request(Uri.parse(newestXBMCVersionURLStr));
				   request.setDescription(newestXBMCVersionStr);
				   request.setTitle(newestXBMCVersionStr);
				   
				   request.allowScanningByMediaScanner();
				   request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				   
				   Log.i("downloadXBMC", FILE_PATH + downloadDir + newestXBMCVersionStr);
				   request.setDestinationUri(Uri.parse(FILE_PATH + downloadDir + newestXBMCVersionStr));

				   // Register receiver to get complete download path 
				   registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				      
				   DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				   manager.enqueue(request);
				}
				catch (Exception e) 
				{					
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void installXBMC()
	{			
		try 
		{
			Log.i("installXBMC", FILE_PATH + downloadDir + downloadedXBMCVersionStr);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(FILE_PATH + downloadDir + downloadedXBMCVersionStr), "application/vnd.android.package-archive");
			IntentFilter iFilter = new IntentFilter();
		    iFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		    iFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		    iFilter.addDataScheme("package");
			
			// Register receiver to get complete installation message
			registerReceiver(onCompleteInstall, iFilter);
			
			// Start XBMC installation
			startActivity(intent);			
		} 
		catch (Exception e) 
		{			
			e.printStackTrace();
		}
	}
	
	private void getInstalledXBMCVersion()
	{
		// Get installed XBMC version
		if((!getCurrentXBMCVersionFromPackage().isEmpty()) && (!readData(INSTALLED_XBMC_DATA_KEY).isEmpty()))
		{
			currentXBMCVersionStr = readData(INSTALLED_XBMC_DATA_KEY);
		}
		else if(!getCurrentXBMCVersionFromPackage().isEmpty())
		{
			currentXBMCVersionStr = getCurrentXBMCVersionFromPackage();
		}

		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Set installed XBMC version in GUI
				TextView currectXBMCVersionTxt = (TextView)findViewById(R.id.currectXBMCVersionTxt);
				currectXBMCVersionTxt.setText(currentXBMCVersionStr);
			}
		});
	}
	
	private void getDownloadedXBMCVersion()
	{
		try 
		{										
			File f = new File(downloadDir);
			File[] files = f.listFiles();
			long lastModTime = 0;
			    
			for (File file : files)
			{
			    if(file.getName().startsWith(XBMC_APK_FILE_START))
			    {
			    	if(file.getName().endsWith(XBMC_APK_FILE_END))
			    	{
			    		if(file.lastModified() >= lastModTime)
			    		{
			    			lastModTime = file.lastModified();
			    			downloadedXBMCVersionStr = file.getName();
							// Store downloaded XBMC version info
						    writeData(DOWNLOADED_XBMC_DATA_KEY, downloadedXBMCVersionStr);
			    		}
			    	}
			    }
			   
			}
		}
		catch (Exception e) 
		{			
			e.printStackTrace();
		}
	}
	
	// Find out the newest XBMC version
	private void getNewestXBMCVersion()
	{
		// Find out what CPU the device have
		cpuType = getCPUType();
		
		buildChannel = XBMC_NIGHTLIES_URL;
		try 
		{
			// Find out which build channel the user wants to use
			if(((RadioButton)findViewById(R.id.nightliesRb)).isChecked())
			{
				buildChannel = XBMC_NIGHTLIES_URL;
			}
			else
			{
				buildChannel = XBMC_RELEASES_URL;
			}
		} 
		catch (Exception e) 
		{		
			e.printStackTrace();
		}

		// The URL to get the newest XBMC version
		xbmcURL = XBMC_MIRRORS_URL + buildChannel + XBMC_ANDROID_URL + cpuType + "/";

		Log.i("URL: ", xbmcURL);
		
		// Get newest version of XBMC
		if(getNewestXBMCVersion(xbmcURL) != "")
			newestXBMCVersionStr = getNewestXBMCVersion(xbmcURL);
		
		// Update newest version text box in the GUI
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Set newest available XBMC version in GUI
				TextView newestXBMCVersionTxt = (TextView)findViewById(R.id.newestXBMCVersionTxt);
				newestXBMCVersionTxt.setText(newestXBMCVersionStr);
			}		
		});
	}
	
	private String getNewestXBMCVersion(String url)
	{
		String result = "";
		
		// Get XBMC URL HTML code
		try 
		{
			Elements elementsHtml = Jsoup.connect(xbmcURL).get().getElementsByAttribute("href");
				
				for(Element element :elementsHtml)
				{
					if(element.text().startsWith(XBMC_APK_FILE_START) && element.text().endsWith(XBMC_APK_FILE_END))
					{
						// We found the newest version of XBMC!
						if(element.text().contains(XBMC_APK_FILE_PRE_CPU_SIGN + cpuType))
						{
							newestXBMCVersionStr = element.text();
							
							// Store the newest XBMC URL.
							newestXBMCVersionURLStr = xbmcURL + newestXBMCVersionStr;
						
							result = newestXBMCVersionStr;
							break;
						}
					}
				}
		} 
		catch (IOException e) 
		{			
			e.printStackTrace();
		}
		
		return result;
	}
	
	private String getCurrentXBMCVersionFromPackage() // Get current installed XBMC version (Does NOT work if XBMC is NOT installed)
	{
		// Package manager
		PackageManager packageManager = this.getPackageManager();
		// XBMC package INFO holder
		PackageInfo pInfo;
		 
		// Holder for current XBMC version
		String returnStr = "";
		
		try 
		{
			pInfo = packageManager.getPackageInfo(XBMC_PACKAGE_NAME, 0);
			returnStr += pInfo.versionName.toString();
		} 
		catch (PackageManager.NameNotFoundException e) 
		{			
			e.printStackTrace();
		}
	
		return returnStr;
	}
	
	// Get CPU architecture (arm or x86)
	private String getCPUType()
	{
		String result = CPU_ARM;
		
	    // Check  CPU architecture x86-32 and x86-64 architecture
	    if (System.getProperty("os.arch").toLowerCase(Locale.ENGLISH).contains("i686") == true
	    		|| System.getProperty("os.arch").toLowerCase(Locale.ENGLISH).contains("x86") == true)
	    {
	    	result = CPU_X86;
	    }

	    Log.i("getCPUType ", result);
	    return result;
	}
	
	// Write String data
	private void writeData(String dataNamn, String dataValue)
	{
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(dataNamn, dataValue);
		editor.commit();
	}

	// Read String data
	private String readData(String dataNamn)
	{
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		Log.i("readData", sharedPref.getString(dataNamn, ""));
		return sharedPref.getString(dataNamn, "");
	}

	private void unregisterReceiverIfRegistered(BroadcastReceiver receiver)
	{
		try
		{
			unregisterReceiver(receiver);
		}
		catch (IllegalArgumentException e)
		{
			// Not registered yet, so nothing to stop
		}
	}

	private void createDirIfNotExists(String path) 
	{
		File file = new File(path);
		if (!file.exists()) 
		{
			if (!file.mkdirs()) 
			{
			} 
		}
	}
	
	private void clearDir(String path) 
	{
		Log.i("clearDir", path);
		downloadedXBMCVersionStr = getString(R.string.not_available);
		
		File fileList = new File(path);
        if (fileList != null) 
        {
            File[] filenames = fileList.listFiles();
            for (File tmpFile : filenames) 
            {
                tmpFile.delete();
            }
        }
	}
}
