package com.AlraRia.AlraRia;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	@Test
	public void t() throws Exception {
		AppHost host = AppHost.create(true);
		host.setWifi(false);
		ConnectivityManager a = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		System.out.println("A " + a.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		System.out.println("B " + a.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		AppHost.server.stop();
		ViewByRoom act = host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		ConnectivityManager b = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		System.out.println("C " + (a == b) + " " + b.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
	}
}
