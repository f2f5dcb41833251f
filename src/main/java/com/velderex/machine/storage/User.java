/*
 * Models a user and builds the spoken attendance message for them. getSpeakerAttendMsg joins a
 * caller-supplied tip, the speakable name, an optional appellation and an optional time-of-day
 * greeting, and PropsMgr settings switch the last two on or off. getSpeakName rewrites annotated
 * characters through a pinyin lookup kept in a static field that all instances share.
 */
package com.velderex.machine.storage;

import android.content.Context;

import com.velderex.machine.constants.IModel;
import com.velderex.machine.logic.PropsMgr;
import com.velderex.machine.utils.ImageUtil;
import com.velderex.machine.utils.PinyinToChineseResource;
import com.velderex.machine.utils.PinyinUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class User implements IModel {
	
	private int userId;
	private String name;
	private int type;
	private int status;
	private String photo;

	private static PropsMgr propsMgr = PropsMgr.getInstance();

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Each match of pattern is one character followed by a bracketed pinyin, such as "乐(yuè)". The
	 * pinyin goes through convertToneMark2ToneNumber and is looked up, and the result replaces the
	 * character together with its bracket; the original character is kept when the lookup returns
	 * 0. Text before each match is copied, any tail after the last match is appended, and a name
	 * with no match comes back unchanged.
	 */
	public String getSpeakName(Context mainContext) {
		String text = name;

		Matcher matcher = pattern.matcher(text);

		boolean hasPinY = false;

		int lastEnd = 0;
		StringBuilder buffer = new StringBuilder();
		// This is reassigned on every call, so the static res always holds the lookup for the most
		// recently passed context.
		res = PinyinToChineseResource.getInstance(mainContext);
		while (matcher.find()){
			hasPinY = true;
			int start = matcher.start();
			int end = matcher.end();
			if (start > lastEnd) { // 加入模板前面部分的文本
				String prefix = text.substring(lastEnd, start);
				buffer.append(prefix);
			}

			char oldHanyu = text.charAt(start);
			String pinyin = matcher.group(2);
			String pinyinWithoutTone = PinyinUtils.convertToneMark2ToneNumber(pinyin);

			char hanyu = res.getHanyu(pinyinWithoutTone);
			if (hanyu > 0) { // 使用新汉字
				buffer.append(hanyu);
			} else {
				// 没有找到对应拼音的字符，使用老汉字
				buffer.append(oldHanyu);
			}
			lastEnd = end;
		}
		if (lastEnd > 0 && lastEnd < text.length()) {
			String suffix = text.substring(lastEnd);
			buffer.append(suffix);
		}

		return hasPinY ? buffer.toString() : text;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public boolean isNormal() {
		return this.status == USER_STATUS_NORMAL;
	}

	public String getChatUserPhotoPath() {
		return ImageUtil.getImageUrl(photo, "_max");
	}

	/**
	 * The first literal is the default; a student in a TYPE_NURSERY domain gets the second and a
	 * USER_TYPE_DOMAIN user the third.
	 */
	private String getUserAppellation() {
		String appellation = "同学";

        if(propsMgr.getDomainType().equals(TYPE_NURSERY) && type == USER_TYPE_STUDENT){
            appellation = "小朋友";
        }else if (type == USER_TYPE_DOMAIN){
            appellation = "老师";
        }

		return appellation;
	}

	/**
	 * hourFormat is compared as text, which orders correctly only for zero-padded "HH:mm:ss"
	 * strings. For example, "09:15:00" sorts between "08:30:00" and "12:00:00" and picks index 1.
	 * The chosen array needs at least four entries.
	 */
	private String getHelloMsg(String hourFormat) {
		String greet = "";
		String[] helloStr = null;
		if(isEnglishName()){
			helloStr = HELLO_MSG_EN;
		}else {
			helloStr = HELLO_MSG_CH;
		}
        if(hourFormat.compareTo("08:30:00") < 0){
            greet = helloStr[0];
        }else if(hourFormat.compareTo("08:30:00") >= 0 && hourFormat.compareTo("12:00:00") < 0){
            greet = helloStr[1];
        }else if(hourFormat.compareTo("12:00:00") >= 0 && hourFormat.compareTo("17:30:00") < 0){
            greet = helloStr[2];
        }else if(hourFormat.compareTo("17:30:00") >= 0){
            greet = helloStr[3];
        }

		return greet;
	}

	/**
	 * Only ASCII letters, hyphens and spaces count, so an empty name also passes and gets the
	 * English greetings.
	 */
	private boolean isEnglishName(){
		String regEx="^[a-zA-Z\\- ]*$";
		return name.matches(regEx);
	}

	/**
	 * The pieces are appended in a fixed order with no separators: tip, name, appellation,
	 * greeting.
	 */
	public String getSpeakerAttendMsg(Context mainContext, String hourFormat,String gradeTip){
		String result = gradeTip;
		result +=getSpeakName(mainContext);

		if(propsMgr.getPropsModel().isAppellationSpeakModel()){
			String userAppellation = getUserAppellation();
			result +=userAppellation;
		}

		if(propsMgr.getPropsModel().isHelloSpeakModel()){
			String helloMsg = getHelloMsg(hourFormat);
			result += helloMsg;
		}

		return result;
	}

	private static PinyinToChineseResource res;
	private static Pattern pattern = Pattern.compile("([\u4e00-\u9fa5])[ ]*[\\(\\[（【]([a-zA-Zà-ǜ]+)[\\)\\]）】]");
	
}
