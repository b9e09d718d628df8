package com.pelrefen;

/**
 * One call-log entry; a new entry counts one call (times 1) lasting 0.
 */
public class CallLogData {
	/*
	 * 属性列表
	 * name姓名 type电话类型
	 * number电话号码 date电话时间 duration电话时长
	 */
	public String name = null;
	public String type = null;
	public String number = null;
	public String date = null;
	public int times = 1;
	public int duration = 0;
	public int In_Phone = 1;
	
}
