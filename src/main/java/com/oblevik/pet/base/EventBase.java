package com.oblevik.pet.base;

import com.avos.avoscloud.AVObject;

/**
 * The id is one of the codes below, or for a species pick the species' list position.
 * str carries the species name of a species pick, or the new avatar URL with UPDATE_USER.
 */
public class EventBase {

	public static final int UPDATE_TREND = 100;
	public static final int CODE_COMMENT = 101;
	public static final int UPDATE_USER = 102;
	public static final int UPDATE_PET = 104;
	public static final int DELETE_FEED = 105;

	// 小点相关
	public static final int UPDATE_BADGE_COMMENT = 201;
	public static final int UPDATE_BADGE_IM = 202;
	public static final int UPDATE_BADGE_PRAISE = 203;
	public static final int UPDATE_BADGE_SYS = 204;

	public static final int UPGRADE_STAR = 301;

	private int id;
	private String str;
	private AVObject avBean;

	public EventBase() {}
	
	public void setAVBean(AVObject bean){
		this.avBean = bean;
	}
	
	public AVObject getAVBean(){
		return avBean;
	}
	
	public EventBase(int id) {
		this.id = id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setStr(String str) {
		this.str = str;
	}

	public String getStr() {
		return str;
	}

}
