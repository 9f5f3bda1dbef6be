/*
 * STAND-IN: the licence library of the program's maker cannot be had here. This class has only
 * the members CommandLine calls, and it always refuses: no licence data, trial, organization,
 * setting or date makes a licence valid or a trial active.
 */
package com.zalrolin.license.utils;

public class ZalrolinLicenseChecker {

    /**
     * Status of a licence check; the stand-in knows only the refusal.
     */
    public enum LicenseStatus {
        INVALID
    }

    /**
     * Customer data of a licence download; the stand-in has no customer.
     */
    public static class DownloadInfo {
        public String getCustomerCompany() {
            return "-";
        }
    }

    public ZalrolinLicenseChecker(String product, String licenseData, String organization) {
        // Nothing is read: the stand-in refuses every licence.
    }

    public boolean isEvaluationLicense() {
        return false;
    }

    public Long getEvaluationDays() {
        return 0L;
    }

    public boolean isValidLicense() {
        return false;
    }

    public LicenseStatus getLicenseStatus() {
        return LicenseStatus.INVALID;
    }

    public DownloadInfo getDownloadInfo() {
        return new DownloadInfo();
    }

    public String getLicensedServerId() {
        return null;
    }

    public long getUseRemainingDays() {
        return 0;
    }
}
