/*
 * Holds the server endpoint URLs, each built by appending an api path to one base URL.
 */
package com.soldanix.app.utility;

public class Urls {
    /**
     * The base comes from the soms.base_url system property, falling back to the default, and it
     * must end with "/" because each path below is appended with no separator.
     */
    public static String base_url=System.getProperty("soms.base_url", "https://203.0.113.10/");
    public static String login=base_url+"api/authenticate";

    public static String sop_data=base_url+"api/soplist";
    public static String sop_ack=base_url+"api/sopacknowledgement";

    public static String shift_list=base_url+"api/shiftpatrolling";

    public static String momlist=base_url+"api/momlist";
    public static String mom_ack=base_url+"api/momacknowledgement";

    public static String uniform_list=base_url+"api/uniformlist";
    public static String storeuniformtypes=base_url+"api/storeuniformtypes";
    public static String useruniformlist=base_url+"api/useruniformlist";

    public static String incident_report=base_url+"api/addincedent";
    public static String eoccurence=base_url+"api/eoccurrenceadd";
    public static String eoccurence_list=base_url+"api/eoccurrencelist";
    public static String delete_eoocur=base_url+"api/eoccurrencedelete";
    public static String search_e_occurence=base_url+"api/eoccurrencesearch";
    public static String eoccurence_edit=base_url+"api/eoccurrenceedit";

    public static String del_attach=base_url+"api/eoccurrencedeletephoto";

    public static String uniform_type_sizes=base_url+"api/uniformtypes";
    public static String equipmenttypes=base_url+"api/equipmenttypes";
    public static String storeequipments=base_url+"api/storeequipments";
    public static String requested_equipments=base_url+"api/userequipmentlist";
    public static String get_warning=base_url+"api/getwarnings";
    public static String ack_warning=base_url+"api/useracknowledge";

    public static String leaves_cat=base_url+"api/leavecategories";
    public static String leaves_submit=base_url+"api/storeleave";
    public static String get_leaves_list=base_url+"api/leavelist";

    public static String change_password=base_url+"api/changepassword";

    public static String storerefusal=base_url+"api/storerefusal";
    public static String refusal_list=base_url+"api/refusallist";


}
