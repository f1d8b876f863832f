/*
 * Stand-in for the app's ad SDK (com.thinkup.core.api), which no reachable registry serves. It
 * holds only the members the monitor SDK calls, plus setters so a test or the example can give
 * the values an ad SDK would. It compiles with the SDK but is left out of the SDK's jar: the app
 * brings the real ad SDK.
 */
package com.thinkup.core.api;

import java.util.HashMap;
import java.util.Map;

/** One shown ad, as the ad SDK describes it. */
public class TUAdInfo {

    private String format = "";
    private Map<String, Object> extInfoMap = new HashMap<>();
    private String placementId = "";
    private String adsourceId = "";
    private int networkFirmId;
    private int adSourceAdType;
    private double ecpm;
    private Double publisherRevenue;
    private String requestId = "";
    private String showId = "";

    public String getFormat() {
        return format;
    }

    public TUAdInfo setFormat(String format) {
        this.format = format;
        return this;
    }

    public Map<String, Object> getExtInfoMap() {
        return extInfoMap;
    }

    public TUAdInfo setExtInfoMap(Map<String, Object> extInfoMap) {
        this.extInfoMap = extInfoMap;
        return this;
    }

    public String getPlacementId() {
        return placementId;
    }

    public TUAdInfo setPlacementId(String placementId) {
        this.placementId = placementId;
        return this;
    }

    public String getAdsourceId() {
        return adsourceId;
    }

    public TUAdInfo setAdsourceId(String adsourceId) {
        this.adsourceId = adsourceId;
        return this;
    }

    public int getNetworkFirmId() {
        return networkFirmId;
    }

    public TUAdInfo setNetworkFirmId(int networkFirmId) {
        this.networkFirmId = networkFirmId;
        return this;
    }

    public int getAdSourceAdType() {
        return adSourceAdType;
    }

    public TUAdInfo setAdSourceAdType(int adSourceAdType) {
        this.adSourceAdType = adSourceAdType;
        return this;
    }

    public double getEcpm() {
        return ecpm;
    }

    public TUAdInfo setEcpm(double ecpm) {
        this.ecpm = ecpm;
        return this;
    }

    public Double getPublisherRevenue() {
        return publisherRevenue;
    }

    public TUAdInfo setPublisherRevenue(Double publisherRevenue) {
        this.publisherRevenue = publisherRevenue;
        return this;
    }

    public String getRequestId() {
        return requestId;
    }

    public TUAdInfo setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String getShowId() {
        return showId;
    }

    public TUAdInfo setShowId(String showId) {
        this.showId = showId;
        return this;
    }
}
