package org.strongswan.android.vpnwork;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.vpnwork.VpnModel.Errorbean;

/**
 * 定义一个接口用来实现VPN接口的一对多，即一个VPN可以被多个页面类调用
 */

public interface Vpnload {

	/**
	 * 功能描述:加载证书
	 */
	void loadDate(VpnProfile mProfile);

	/**
	 * 功能描述:连接失败方法
	 */
	Errorbean connectFailure(int err);
}
