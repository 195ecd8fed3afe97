package com.almezo.util;

public class TableObjects {

    // One row of the reseller's app configuration. Colours are ARGB, 0 when not set.
    public static class ResellerAppConfigTableObject {

        private final int colour3;
        private final int colour4;

        public ResellerAppConfigTableObject(int colour3, int colour4) {
            this.colour3 = colour3;
            this.colour4 = colour4;
        }

        public int getColour3() {
            return colour3;
        }

        public int getColour4() {
            return colour4;
        }
    }
}
