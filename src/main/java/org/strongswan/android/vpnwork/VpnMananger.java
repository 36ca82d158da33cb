/*
 * Forwards loading and failure mapping to whichever Vpnload was last passed to setVpnload, using
 * the VpnProfile singleton. Calling loading or connectFailure before setVpnload dereferences a
 * null field.
 */
package org.strongswan.android.vpnwork;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.vpnwork.VpnModel.Errorbean;

public class VpnMananger {
	/**
	 * The singleton is read once, when this manager is constructed.
	 */
	VpnProfile mProfile = VpnProfile.getinstance();

	private Vpnload vpnload ;
	private Vpnload getVpnload(){

		return vpnload;
	}

	public void setVpnload(Vpnload vpnload) {
		this.vpnload = vpnload;
	}

	/**
	 * 功能描述:初始化
	 */
	public void loading(){

		vpnload.loadDate(mProfile);
	}

//	需要处理连接失败情况，根据当前错误回调执行的页面的接口重新实现该方法.
	public Errorbean connectFailure(int err){
		return vpnload.connectFailure(err);
	}


}
