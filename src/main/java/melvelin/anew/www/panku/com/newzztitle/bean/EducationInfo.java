/*
 * Flat string holder for two education records, the required first degree and the optional highest
 * degree. It is filled from the basic-info form and passed to the title step as a JSON string
 * built by fastjson through the getters.
 */
package melvelin.anew.www.panku.com.newzztitle.bean;

/**
 * 资格审查：学历信息（无后缀为第一学历，后缀 1 为最高学历）
 */
public class EducationInfo {
    private String education;// 第一学历

    private String school;// 学校

    private String major;// 专业

    /**
     * Graduation month as yyyy-MM text from the time picker, not a parsed date.
     */
    private String time;// 毕业时间

    private String number;// 证书编号

    /**
     * The suffix-1 group is optional as a whole. When the form leaves it blank, all five values
     * are empty strings, not null.
     */
    private String education1;// 最高学历

    private String school1;// 学校

    private String major1;// 专业

    private String time1;// 毕业时间

    /**
     * Each field is set from trimmed input text, so leading and trailing spaces never reach the
     * JSON.
     */
    private String number1;// 证书编号

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEducation1() {
        return education1;
    }

    public void setEducation1(String education1) {
        this.education1 = education1;
    }

    public String getSchool1() {
        return school1;
    }

    public void setSchool1(String school1) {
        this.school1 = school1;
    }

    public String getMajor1() {
        return major1;
    }

    public void setMajor1(String major1) {
        this.major1 = major1;
    }

    public String getTime1() {
        return time1;
    }

    public void setTime1(String time1) {
        this.time1 = time1;
    }

    public String getNumber1() {
        return number1;
    }

    public void setNumber1(String number1) {
        this.number1 = number1;
    }
}
