/*
 * Extends BaseModel with a number string and a Boolean active flag, which may be null; both are
 * stored and returned as given.
 */
package cn.bravelix.hbatis.ext.model;

public class GenericModel extends BaseModel {

	private String number;

	private Boolean active;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

}
