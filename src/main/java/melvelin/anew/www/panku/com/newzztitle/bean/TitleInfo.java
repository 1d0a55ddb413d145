/*
 * Plain string holder for the professional-title part of the review, with one getter and one
 * setter per field for JSON mapping.
 */
package melvelin.anew.www.panku.com.newzztitle.bean;

/**
 * 资格审查：职称信息
 */
public class TitleInfo {
    private String name;// 职称名称

    private String major;// 职称专业

    private String department;// 发证机关

    /**
     * Kept as a string, so leading zeros and letters in the certificate number are kept as typed.
     */
    private String number;// 证书编号

    /**
     * Stored as free text; this class does not check its format.
     */
    private String time;// 取得时间

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
