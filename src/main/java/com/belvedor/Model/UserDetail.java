/*
 * Plain public data holder for one user's account, contact, balance and delivery-worker fields,
 * with no validation or behaviour.
 */
package com.belvedor.Model;

public class UserDetail {
	public String userId;
	public String userName;
	public String password;
	public String email;
	public String trueName;
	public String tell;
	public String phone;
	public int point;
	public float userMoney;
	//网站登录
	public boolean bAutoLogin;
	//新版用户登录
	public int nUserId;
	public String sUserName;
	public String sPassword;
	public String groupName;
	public String cityName;
	public float Bond;
	public float Wallet;
	public int workstate;//送餐员状态0下班，1上班
	public int stateID=0;//用户登录状态
	public String gid;//送餐员ID
	public String cityid;
	public UserDetail(){}
	
	/**
	 * Sets only the account fields listed plus gid and cityid. nUserId, sUserName, sPassword,
	 * groupName, cityName, Bond, Wallet and workstate keep Java defaults (0, null, 0f).
	 */
	public UserDetail(String uid,String userName,String passWord,
			String email,String trueName,String tell,
			String phone,String gid,String cityid,
			int point,float userMoney,boolean bAutoLogin){
		this.userId=uid;
		this.userName=userName;
		this.password=passWord;
		this.email=email;
		this.trueName=trueName;
		this.tell=tell;
		this.phone=phone;
		this.point=point;
		this.userMoney=userMoney;
		this.bAutoLogin=bAutoLogin;
		this.gid=gid;
		this.cityid=cityid;
	}
}
