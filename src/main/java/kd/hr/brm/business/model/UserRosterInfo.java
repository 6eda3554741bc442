/*
 * Plain data holder for one system user on a roster: user id, user number and department name as a
 * string. It has only getters and setters and does no checks. SpecialListServiceHelper fills it
 * from user records; department stays null if never set.
 */
package kd.hr.brm.business.model;

/**
 * @ClassName UserRosterInfo
 * @Description 名单中的系统用户：id、编码及所在部门。
 */
public class UserRosterInfo {
    private Long id;

    private String number;

    private String department;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
