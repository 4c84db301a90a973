/*
 * Represents one order with its customer, shop, money and food-item fields. JSONToBean fills it
 * from a server JSON object, and stringToBean parses a string and passes it to JSONToBean with
 * mode 0. beanToString writes short key names such as address and orderid, while JSONToBean reads
 * the server's names such as sSongCanDiZhi and sOrderNumber, so the two directions use different
 * layouts. Food items live in list as FoodInOrderModel entries.
 */
package com.belvedor.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderModel extends BaseBean {

	private String address; // 收货地址
	private String addtime;
	private String eattime; // 送餐时间
	private String orderid; // 订单号
	private String phone;
	private String realname; // 收餐人姓名
	private String shopid; // 店铺id
	private String shopname;
	private String note;
	private String userid; // 用户id
	private String username;
	private int paymode;
	private int paystate;
	private int state; // 订单状态
	/**
	 * Starts at 1. JSONToBean never reads it, so only setPeople changes it.
	 */
	private int people = 1; // 人数
	private int sendstate;

	/**
	 * uLat and uLon are changed only through their setters. So are foodPrice, discountMonye,
	 * togoPrice, paydeliverfee, paydelivertip, cardPay and packetFee. JSONToBean fills sLat and
	 * sLon from nWD and nJD.
	 */
	private double uLat;
	private double uLon;
	private double sLat;
	private double sLon;
	private String foodPrice;
	private String togoTel;
	private String togoAddress;
	private String discountMonye;
	private String togoPrice;
	private float paydeliverfee;
	private float paydelivertip;
	private float cardPay;
	private float promotionmoney;
	private float packetFee;
	
	
	public ArrayList<TagModel> Promotions;
	/**
	 * Changed only by setPayMoney. Neither JSONToBean nor beanToString touches it.
	 */
	private double payMoney;

	/**
	 * JSONToBean clears this list and refills it from tb_Order_Detail. setList swaps in a caller's
	 * list instance.
	 */
	public ArrayList<FoodInOrderModel> list = new ArrayList<FoodInOrderModel>();

	public String getTogoAddress() {
		return togoAddress;
	}

	public void setTogoAddress(String togoAddress) {
		this.togoAddress = togoAddress;
	}

	public String getTogoTel() {
		return togoTel;
	}

	public void setTogoTel(String togoTel) {
		this.togoTel = togoTel;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public int getPeople() {
		return people;
	}

	public void setPeople(int people) {
		this.people = people;
	}

	public int getPaymode() {
		return paymode;
	}

	public void setPaymode(int paymode) {
		this.paymode = paymode;
	}

	public int getPaystate() {
		return paystate;
	}

	public void setPaystate(int paystate) {
		this.paystate = paystate;
	}

	/**
	 * Written out by beanToString as it stands. JSONToBean never sets it.
	 */
	public String foodinorderString;

	private double sentmoney; // 配送金额
	private double totalmoney; // 总金额

	/**
	 * Writes only some fields under lower-case keys. Pay mode and state, sendstate, coordinates
	 * and the price and fee fields are left out. Each food item is stored as a nested JSON string
	 * under list. If a JSONException is raised, an empty string is returned.
	 */
	@Override
	public String beanToString() {
		JSONObject json = new JSONObject();
		try {

			json.put("foodinorderString", foodinorderString);
			json.put("shopid", shopid);
			json.put("shopname", shopname);
			json.put("userid", userid);
			json.put("username", username);
			json.put("realname", realname);
			json.put("note", note);
			json.put("phone", phone);
			json.put("address", address);
			json.put("eattime", eattime);
			json.put("addtime", addtime);
			json.put("sentmoney", sentmoney);
			json.put("totalmoney", totalmoney);
			json.put("state", state);
			json.put("people", people);
			json.put("orderid", orderid);
			json.put("togoaddress", togoAddress);
			json.put("togotel", togoTel);

			JSONArray jsonArr = new JSONArray();
			for (FoodInOrderModel foodInOrder : list) {
				jsonArr.put(foodInOrder.beanToString());
			}
			json.put("list", jsonArr);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getFoodinorderString() {
		return foodinorderString;
	}

	/**
	 * getShopId and getShopid both return shopid, and setShopId and setShopid both write it. The
	 * same holds for the shopname, userid and username getter pairs.
	 */
	public String getShopId() {
		return shopid;
	}

	public String getShopName() {
		return shopname;
	}

	public String getUserId() {
		return userid;
	}

	public String getUserName() {
		return username;
	}

	public String getRealname() {
		return realname;
	}

	public String getNote() {
		return note;
	}

	public String getPhone() {
		return phone;
	}

	public String getAddress() {
		return address;
	}

	public String getEattime() {
		return eattime;
	}

	public String getAddtime() {
		return addtime;
	}

	public double getSentmoney() {
		return sentmoney;
	}

	/**
	 * Returns the same totalmoney field as getTotalmoney.
	 */
	public double getTotalMoney() {
		return totalmoney;
	}

	public int getState() {
		return state;
	}

	public void setFoodinorderString(String foodinorderString) {
		this.foodinorderString = foodinorderString;
	}

	public void setShopId(String shopid) {
		this.shopid = shopid;
	}

	public void setShopName(String shopname) {
		this.shopname = shopname;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEattime(String eattime) {
		this.eattime = eattime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public void setSentmoney(double sentmoney) {
		this.sentmoney = sentmoney;
	}

	public void setTotalmoney(double totalmoney) {
		this.totalmoney = totalmoney;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDiscountMonye() {
		return discountMonye;
	}

	public void setDiscountMonye(String discountMonye) {
		this.discountMonye = discountMonye;
	}

	public int getSendstate() {
		return sendstate;
	}

	public void setSendstate(int sendstate) {
		this.sendstate = sendstate;
	}

	public String getTogoPrice() {
		return togoPrice;
	}

	public void setTogoPrice(String togoPrice) {
		this.togoPrice = togoPrice;
	}

	public String getFoodPrice() {
		return foodPrice;
	}

	public void setFoodPrice(String foodPrice) {
		this.foodPrice = foodPrice;
	}

	public double getPayMoney() {
		return payMoney;
	}

	public void setPayMoney(double payMoney) {
		this.payMoney = payMoney;
	}

	public ArrayList<FoodInOrderModel> getList() {
		return list;
	}

	public void setList(ArrayList<FoodInOrderModel> list) {
		this.list = list;
	}

	public String getShopid() {
		return shopid;
	}

	public void setShopid(String shopid) {
		this.shopid = shopid;
	}

	public String getShopname() {
		return shopname;
	}

	public void setShopname(String shopname) {
		this.shopname = shopname;
	}

	public double getuLat() {
		return uLat;
	}

	public void setuLat(double uLat) {
		this.uLat = uLat;
	}

	public double getuLon() {
		return uLon;
	}

	public void setuLon(double uLon) {
		this.uLon = uLon;
	}

	public double getsLat() {
		return sLat;
	}

	public void setsLat(double sLat) {
		this.sLat = sLat;
	}

	public double getsLon() {
		return sLon;
	}

	public void setsLon(double sLon) {
		this.sLon = sLon;
	}

	public String getUserid() {
		return userid;
	}

	public String getUsername() {
		return username;
	}

	public double getTotalmoney() {
		return totalmoney;
	}
	public float getPaydeliverfee() {
		return paydeliverfee;
	}

	public void setPaydeliverfee(float paydeliverfee) {
		this.paydeliverfee = paydeliverfee;
	}

	public float getPaydelivertip() {
		return paydelivertip;
	}

	public void setPaydelivertip(float paydelivertip) {
		this.paydelivertip = paydelivertip;
	}

	public float getCardPay() {
		return cardPay;
	}

	public void setCardPay(float cardPay) {
		this.cardPay = cardPay;
	}
	public float getPromotionmoney() {
		return promotionmoney;
	}
	public void setPromotionmoney(float promotionmoney) {
		this.promotionmoney = promotionmoney;
	}
	public ArrayList<TagModel> getPromotions() {
		return Promotions;
	}
	public void setPromotions(ArrayList<TagModel> promotions) {
		Promotions = promotions;
	}
	public float getPacketFee() {
		return packetFee;
	}
	public void setPacketFee(float packetfee) {
		this.packetFee = packetfee;
	}
	/**
	 * Null or empty input returns null. Otherwise mode 0 is passed, so sendstate becomes 0. A
	 * JSONException inside JSONToBean is caught here, which keeps the fields set before the
	 * failing key, and this instance is still returned.
	 */
	@Override
	public OrderModel stringToBean(String jsonString) {
		if (jsonString == null || (jsonString != null && jsonString.equals(""))) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			JSONToBean(json, 0);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Set to 1 on every JSONToBean call, whatever the mode.
	 */
	private int Ordertype;
   
	public int getOrdertype() {
		return Ordertype;
	}

	public void setOrdertype(int ordertype) {
		Ordertype = ordertype;
	}

	/**
	 * msType picks sendstate: 0 gives 0, 1 reads OrderStatus from the JSON, and any other value
	 * gives 9; for example, msType 2 yields 9. A missing key throws JSONException to the caller,
	 * and fields assigned up to that point keep their new values.
	 */
	public void JSONToBean(JSONObject json, int msType) throws JSONException  {
		Ordertype =1;
		if(msType==0)
		{
			sendstate=0;
		}else if(msType==1)
		{
			sendstate=json.getInt("OrderStatus");
		}else
		{
			sendstate=9;
		}

		// The list is cleared before any key is read, so a failure partway leaves an empty or
		// partial item list instead of the previous items.
		list.clear();
		totalmoney = json.getDouble("sZongjia");

		address = json.getString("sSongCanDiZhi");
		
		phone = json.getString("sSongCanTel");
		
		// sSongCanren is copied into both username and realname further down.
		username = json.getString("sSongCanren");
		addtime = json.getString("sSongCanDate");

		sentmoney = json.getDouble("yunfei");
	
		eattime = json.getString("SendTimeSE");

		orderid = json.getString("sOrderNumber");

		
		shopname = json.getString("sXiangXi");
		note= json.getString("Beizhu");
		togoAddress = json.getString("CanTingAddress");
		togoTel = json.getString("CanTingPhone");

		
		realname = json.getString("sSongCanren");
		paymode = json.getInt("IsOnlinePaid");
		paystate = json.getInt("ShouXianJinYN");
		
		// nWD and nJD arrive as strings. An empty string maps to 0, and other text goes through
		// Double.valueOf, so "12.5" gives 12.5. Non-numeric text throws NumberFormatException,
		// which is not a JSONException and so is not caught by stringToBean.
		String temp = json.getString("nWD");
		if (temp.length() > 0) {
			sLat = Double.valueOf(temp);
		} else {
			sLat = 0;
		}
		temp = json.getString("nJD");
		if (temp.length() > 0) {
			sLon = Double.valueOf(temp);
		} else {
			sLon = 0;
		}
		promotionmoney= 0;
		if(promotionmoney>0)
		{
			JSONArray tempPromotionsjsonArr = json.getJSONArray("Promotions");
			Promotions=new ArrayList<TagModel>();
			for(int j=0;j<tempPromotionsjsonArr.length();j++)
			{
				TagModel temptag=new TagModel();
				temptag.PromotionsToBean(tempPromotionsjsonArr.getJSONObject(j));
				Promotions.add(temptag);
			}
		}
		
			

		// Each tb_Order_Detail object is parsed by FoodInOrderModel.jsonToBean, and its return
		// value is added, so the list keeps the array's order.
		JSONArray jsonArr = json.getJSONArray("tb_Order_Detail");
		int count = jsonArr.length();
		for (int i = 0; i < count; i++) {
			FoodInOrderModel foodInOrder = new FoodInOrderModel();
			list.add(foodInOrder.jsonToBean(jsonArr.getJSONObject(i)));
		}
	}
}
