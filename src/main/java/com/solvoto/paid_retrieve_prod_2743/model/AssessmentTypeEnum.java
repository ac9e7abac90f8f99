/*
 * Lists the three assessment kinds, each pairing a numeric id with a display title; findById maps
 * a stored id back to its constant.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

public enum AssessmentTypeEnum {
    SELF_ASSESSMENT(1, "Self Assessment"),
    SIMPLE_ASSESSMENT(2, "Simple Assessment"),
    CERTIFICATION(3, "Certification");

    private final int id;
    private final String title;

    AssessmentTypeEnum(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public static AssessmentTypeEnum findById(int id) {
        for (AssessmentTypeEnum assessmentTypeEnum : AssessmentTypeEnum.values()) {
            if (assessmentTypeEnum.id == id) {
                return assessmentTypeEnum;
            }
        }
        // Any id with no match, such as 0 or 4, falls back to SELF_ASSESSMENT instead of null, so
        // an unknown id reads the same as id 1.
        return SELF_ASSESSMENT;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
