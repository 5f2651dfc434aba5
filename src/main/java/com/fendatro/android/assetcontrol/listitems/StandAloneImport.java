package com.fendatro.android.assetcontrol.listitems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One line of a standalone import file: its fixed columns (EPC, three location levels, asset
 * description and asset type), its key:value extra columns, and the errors found on it.
 */
public class StandAloneImport {

    private int lineId;
    private String rawLine;
    private String epc;
    private String locationOne;
    private String locationTwo;
    private String locationThree;
    private String assetDescription;
    private String assetType;
    private long createdLocationId;
    private List<StandAloneError> errors = new ArrayList<>();
    /**
     * Kept in file order, so extra fields become asset metas in the order they were written.
     */
    private Map<String, String> additionalFields = new LinkedHashMap<>();

    /**
     * For a line rejected while parsing. Its columns are left empty.
     */
    public StandAloneImport(int lineId, StandAloneError error, String rawLine) {
        this(lineId, error, "", "", "", "", "", "", rawLine);
    }

    public StandAloneImport(int lineId, StandAloneError error, String epc, String locationOne, String locationTwo, String locationThree, String assetDescription, String assetType, String rawLine) {

        this.lineId = lineId;
        this.errors.add(error);
        this.epc = epc;
        this.locationOne = locationOne;
        this.locationTwo = locationTwo;
        this.locationThree = locationThree;
        this.assetDescription = assetDescription;
        this.assetType = assetType;
        this.rawLine = rawLine;
    }

    public int getLineId() {
        return lineId;
    }

    public String getRawLine() {
        return rawLine;
    }

    public String getEPC() {
        return epc;
    }

    public String getLocationOne() {
        return locationOne;
    }

    public String getLocationTwo() {
        return locationTwo;
    }

    public String getLocationThree() {
        return locationThree;
    }

    public String getAssetDescription() {
        return assetDescription;
    }

    public String getAssetType() {
        return assetType;
    }

    public long getCreatedLocationId() {
        return createdLocationId;
    }

    public void setCreatedLocationId(long createdLocationId) {
        this.createdLocationId = createdLocationId;
    }

    public List<StandAloneError> getErrors() {
        return errors;
    }

    public void addError(StandAloneError error) {
        this.errors.add(error);
    }

    /**
     * A repeated key keeps the last value.
     */
    public void setAdditionalField(String key, String value) {
        this.additionalFields.put(key, value);
    }

    public Map<String, String> getAdditionalFields() {
        return additionalFields;
    }
}
