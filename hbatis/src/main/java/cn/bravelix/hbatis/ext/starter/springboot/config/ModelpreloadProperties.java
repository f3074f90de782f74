/*
 * Holds an inited flag defaulting to false and two strings, acmStrategy and scanPackageList, that
 * stay null until set. The strings are stored as given; nothing here parses or validates them.
 */
package cn.bravelix.hbatis.ext.starter.springboot.config;

public class ModelpreloadProperties {
    private boolean inited = false;
    private String acmStrategy;
    private String scanPackageList;

    public boolean isInited() {
        return inited;
    }

    public void setInited(boolean inited) {
        this.inited = inited;
    }

    public String getAcmStrategy() {
        return acmStrategy;
    }

    public void setAcmStrategy(String acmStrategy) {
        this.acmStrategy = acmStrategy;
    }

    public String getScanPackageList() {
        return scanPackageList;
    }

    public void setScanPackageList(String scanPackageList) {
        this.scanPackageList = scanPackageList;
    }
}
