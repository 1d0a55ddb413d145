/*
 * Holds the basic-information answers of a qualification review as plain strings. The first review
 * step fills it, and fastjson turns it into a JSON string extra through the getters and setters.
 */
package melvelin.anew.www.panku.com.newzztitle.bean;

/**
 * 资格审查：基本信息
 */
public class BasicInfo {
    /**
     * Copied from the "id" intent extra, so the record stays tied to its booking as it moves
     * through the steps.
     */
    private String bookId;// 预约 id

    private String name;// 姓名

    private String idCard;// 身份证号

    private String phone;// 手机号

    private String address;// 联系地址

    /**
     * The form check does not require work unit or qualification name, so either may be an empty
     * string.
     */
    private String unit;// 工作单位

    private String qualificationName;// 资格证名称

    /**
     * Stored as text, not a number; validation only checks that it is not empty.
     */
    private String years;// 从事专业年限

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getQualificationName() {
        return qualificationName;
    }

    public void setQualificationName(String qualificationName) {
        this.qualificationName = qualificationName;
    }

    public String getYears() {
        return years;
    }

    public void setYears(String years) {
        this.years = years;
    }
}
