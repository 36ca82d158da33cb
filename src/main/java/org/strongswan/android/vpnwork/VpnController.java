/*
 * Supplies one Vpnload implementation. Certificate loading runs on a background thread, and
 * numeric connection failures are turned into coded error messages.
 */
package org.strongswan.android.vpnwork;

import android.os.Bundle;

import com.seltevo.wenat.fragments.LoginFragment;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.vpnwork.VpnModel.Errorbean;

public class VpnController implements Vpnload {
	private static final String PROFILE_NAME = "org.strongswan.android.MainActivity.PROFILE_NAME";
	private static final String PROFILE_REQUIRES_PASSWORD = "org.strongswan.android.MainActivity.REQUIRES_PASSWORD";
	public static Bundle mProfileInfo = new Bundle();
	private final Logger logger = LoggerFactory.getLogger(LoginFragment.class);
	Random random = new Random();

	@Override
	public void loadDate(VpnProfile mProfile) {

		// With a null profile nothing is started.
		if (mProfile != null)
		{
			// Load and reset the trusted certificates off the calling thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					TrustedCertificateManager.getInstance().load();
					TrustedCertificateManager.getInstance().reset();
				}
			}).start();
		}

	}

	@Override
	public Errorbean connectFailure(int err) {

		Errorbean errorbean = new Errorbean();
		// Maps inputs 1 to 5 to codes "101" to "105" with a matching message; for example, err 4
		// gives "104".
		switch (err) {
			case 1:
				errorbean.setErrcode("101");
				errorbean.setErrString("请确保用户名和密码正确，稍后请重新登录");
				break;
			case 2:
				errorbean.setErrcode("102");
				errorbean.setErrString("CA证书加载失败");
				break;
			case 3:
				errorbean.setErrcode("103");
				errorbean.setErrString("未找到匹配的地址，参数解析异常");
				break;
			case 4:
				errorbean.setErrcode("104");
				errorbean.setErrString("网络无法到达");
				break;
			case 5:
				errorbean.setErrcode("105");
				errorbean.setErrString("虚拟网卡设备DNS异常");
				break;
			// Any other value returns an Errorbean on which neither field was set.
			default:
				break;
		}
		return errorbean;
	}
}
