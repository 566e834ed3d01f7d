/*
 * Holds one courier company: its id and its display name.
 */
package com.tornero.idogpotty.domain;

/**
 * 物流公司 (returndetail.php express_company).
 */
public class Logisticsbean {
    private String express_company_id;
    /**
     * Display name paired with the id above.
     */
    private String express_company_name;

    public String getExpress_company_id() {
        return express_company_id;
    }

    public void setExpress_company_id(String express_company_id) {
        this.express_company_id = express_company_id;
    }

    public String getExpress_company_name() {
        return express_company_name;
    }

    public void setExpress_company_name(String express_company_name) {
        this.express_company_name = express_company_name;
    }
}
