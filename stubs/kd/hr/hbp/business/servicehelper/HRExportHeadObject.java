// Stand-in for the platform's export head column, written from its callers.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private final String number;
    private final String name;

    public HRExportHeadObject(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
