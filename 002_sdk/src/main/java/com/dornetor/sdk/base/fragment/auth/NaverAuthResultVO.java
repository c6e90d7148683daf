package com.dornetor.sdk.base.fragment.auth;

/**
 * The Naver profile NaverAuthFragment reads and sends to `nvauth`.
 */
public class NaverAuthResultVO {

	/**
	 * Every field is null until its setter runs, unlike the JSON result objects, whose fields
	 * default to "".
	 */
	private String name;
	private String email;
	private String id;
	private String age;
	private String gender;
	private String birthday;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
}
