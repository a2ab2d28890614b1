/*
 * Receives the image search JSON through Gson, whose field names the nested classes mirror, so
 * renaming a field stops Gson from filling it. The accessors guard against a missing d or results
 * array: getResults and getNextUrl then return null, isEmpty reports true and size reports zero.
 */
package com.EvdaDor.Material.ArtSearch;

public class BingSearchResults {

    public ResultsContent d;

    public Result[] getResults() {
        return d == null ? null : d.results;
    }

    public String getNextUrl() {
        return d == null ? null : d.__next;
    }

    public boolean isEmpty () {
        return d == null || d.results == null || d.results.length == 0;
    }

    public int size() {
        return d != null && d.results != null ? d.results.length : 0;
    }

    public static class Metadata {
        public String uri;
        public String type;
    }

    public static class Result {
        public Metadata __metadata;
        public String ID;
        public String Title;
        public String MediaUrl;
        public String SourceUrl;
        public String DisplayUrl;
        public String Width;
        public String Height;
        public String FileSize;
        public String ContentType;
        public Thumbnail Thumbnail;
    }

    public static class Thumbnail {
        public Metadata __metadata;
        public String MediaUrl;
        public String ContentType;
        public String Width;
        public String Height;
        public String FileSize;

        /**
         * Inside Thumbnail this nested Metadata hides the outer one, so Thumbnail.__metadata holds
         * only type.
         */
        public static class Metadata {
            public String type;
        }
    }

    public static class ResultsContent {
        public Result [] results;
        public String __next;
    }
}
