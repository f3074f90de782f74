/*
 * Plain data holder for an id string and two Date timestamps, a creation time and a modification
 * time, each stored and returned by plain getters and setters.
 */
package cn.bravelix.hbatis.ext.model;

import java.util.Date;

public class BaseModel {

	private String id;

	private Date gmtCreate;

	private Date gmtModify;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getGmtCreate() {
		return gmtCreate;
	}

	public void setGmtCreate(Date gmtCreate) {
		this.gmtCreate = gmtCreate;
	}

	public Date getGmtModify() {
		return gmtModify;
	}

	public void setGmtModify(Date gmtModify) {
		this.gmtModify = gmtModify;
	}

}
