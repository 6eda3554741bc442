// Stand-in for the platform's export head column, written from its callers.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private final String name;

    public HRExportHeadObject(String number, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
