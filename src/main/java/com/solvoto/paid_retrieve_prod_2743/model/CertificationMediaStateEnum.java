/*
 * Lists the states of a certification media item, each tied to an integer id, and lets callers
 * test a raw id or another state against a constant.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

public enum CertificationMediaStateEnum {

    VOID(0),
    MISSING_REQUIRED_INFORMATION(1),
    SUBMITTED_TO_JOB_SERVER(2),
    GENERATED(3),
    FAILED(4);

    private final int id;

    CertificationMediaStateEnum(int id) {

        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean matches(int id) {
        return this.id == id;
    }

    /**
     * Compares by id; a null state throws NullPointerException.
     */
    public boolean matches(CertificationMediaStateEnum state) {
        return matches(state.getId());
    }
}
