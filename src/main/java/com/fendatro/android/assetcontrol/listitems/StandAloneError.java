package com.fendatro.android.assetcontrol.listitems;

import java.util.ArrayList;
import java.util.List;

/**
 * One check failure found on a line of a standalone import file. Error.None marks a line that
 * passed parsing.
 */
public class StandAloneError {

    public enum Error {
        None,
        SplitCharacter,
        MinimumFieldsRequired,
        InvalidCharacterInFormerFields,
        Location1FieldRequired,
        FieldsRequired,
        EPCDuplicated,
        LocationChildrenCount
    }

    private Error error;

    public StandAloneError(Error error) {
        this.error = error;
    }

    public Error getError() {
        return error;
    }

    /**
     * Groups the failures of one error kind: sample lines of the file and how many were taken.
     */
    public static class Summary {

        private Error error;
        private List<String> lines = new ArrayList<>();
        private int qty;

        public void setError(Error error) {
            this.error = error;
        }

        public Error getError() {
            return error;
        }

        public List<String> getLines() {
            return lines;
        }

        public void addLine(String line) {
            this.lines.add(line);
        }

        public int getQty() {
            return qty;
        }

        public void setQty(int qty) {
            this.qty = qty;
        }
    }
}
