/*
 * Holds search settings as public fields with no logic. The dates, the text filters and the boxed
 * numeric bounds start null, the id lists start empty, and minRating starts at 1.
 */
package com.evsario.photo;

import java.util.ArrayList;
import java.util.Date;

/* Contains the criteria for searching.
 */
public class SearchCriteria {
    public Date startDate = null;
    public Date endDate = null;
    public Date modifiedDate = null;
    public int minRating = 1; // The minimum rating in the search.
    public int searchType = 0;
    public ArrayList tagIds = new ArrayList();
    /**
     * latitude and longitude are separate nullable fields, so either one can be set without the
     * other.
     */
    public Double latitude = null;
    public String cameraFilter = null;
    public String lensFilter = null;
    public Double longitude = null;
    public String makeFilter = null;
    public Integer minWidth = null;
    public Integer minHeight = null;
    public ArrayList folderIds = new ArrayList();
    public ArrayList albumIds = new ArrayList();
    public String captionFilter = null;
    public Float minExposure = null;
    public Float maxExposure = null;
    public Float focalLength = null;
    public String countryFilter = null;
    public String nameFilter = null;
    public String stateFilter = null;
    public String pathFilter = null;
    public String cityFilter = null;
    public String titleFilter = null;
    public String keywordFilter = null;
    public String locationFilter = null;
    public String regionFilter = null;
    public String cameraModelFilter = null;
    public String softwareFilter = null;
    public String copyrightFilter = null;
    public String artistFilter = null;
    public String yearFilter;
    public int sortField = 0;
    public boolean onlyFavorites = false;
    public boolean onlyUnprocessed = false;
    public ArrayList selectedFilters = new ArrayList();
    /**
     * minSize and maxSize have no initializer and so start at 0, just as yearFilter starts null.
     */
    public long minSize;
    public long maxSize;
}
