/*
 * Checks the two asset filter queries of AssetRepository against five seeded assets. findByFilters
 * returns every asset matching all given filters, ordered by description. findEnrollByFilters
 * returns only matching assets that have no tag in either EPC field.
 */
package com.fendatro.android.assetcontrol;

import static org.junit.Assert.assertEquals;

import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.repositories.AssetRepository;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter queries the consult search and the enroll selection rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetRulesTest {

    private AssetRepository repository;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabase();
        repository = new AssetRepository(RuntimeEnvironment.getApplication());
        // The seed covers each tag case: both EPC fields empty (asset 3), the text "null" in Epc1
        // (asset 4) and a tag only in Epc2 (asset 5). The trailing ids are type, category, state,
        // location and responsible.
        save(1, "SAB-01", "Sábana", "EPC0001", "", 1, 2, 1, 4, 1);
        save(2, "SAB-02", "Sábana doble", "EPC0002", "", 1, 2, 2, 5, 2);
        save(3, "TOA-01", "Toalla", "", "", 2, 1, 1, 4, 1);
        save(4, "TOA-02", "Toalla grande", "null", "", 2, 1, 1, 5, 2);
        save(5, "SIL-01", "Silla", "", "EPC0005", 3, 3, 1, 4, 1);
    }

    private void save(long id, String code, String description, String epc1, String epc2,
                      long type, long category, long state, long location, long responsible) throws Exception {
        repository.save(new Asset(new JSONObject().put("Id", id).put("Code", code).put("Description", description)
                .put("Epc1", epc1).put("Epc2", epc2).put("AssetTypeId", type).put("CategoryId", category)
                .put("AssetStateId", state).put("LocationId", location).put("ResponsibleId", responsible)));
    }

    private static List<Long> ids(List<Asset> assets) {
        List<Long> ids = new ArrayList<>();
        for (Asset asset : assets) ids.add(asset.getId());
        return ids;
    }

    @Test
    public void consultFiltersAreJoinedAndOrderedByDescription() {
        // Empty text and zero ids apply no filter. "Silla" sorts before "Sábana" because the
        // accented "á" orders after "i", which gives 5, 1, 2, 3, 4.
        assertEquals(List.of(5L, 1L, 2L, 3L, 4L), ids(repository.findByFilters("", "", "", 0, 0, 0, 0, 0)));
        // Asset 2 is the only asset holding "0002", in its EPC.
        assertEquals(List.of(2L), ids(repository.findByFilters("0002", "", "", 0, 0, 0, 0, 0)));
        // "SAB" matches assets 1 and 2, and the id set to 1 leaves out asset 2, whose state and
        // responsible ids are 2.
        assertEquals(List.of(1L), ids(repository.findByFilters("", "SAB", "", 0, 0, 1, 0, 0)));
        // "oall" is inside both towel descriptions; the location and responsible ids 5 and 2 drop
        // asset 3.
        assertEquals(List.of(4L), ids(repository.findByFilters("", "", "oall", 2, 1, 0, 5, 2)));
    }

    @Test
    public void enrollListsOnlyAssetsWithoutTagsMatchingTheFilters() {
        assertEquals(List.of(3L, 4L), ids(repository.findEnrollByFilters("", "", 0, 0, 0, 0, 0)));
        // Asset 3 also matches "TOA" but not "grande", so only asset 4 remains.
        assertEquals(List.of(4L), ids(repository.findEnrollByFilters("TOA", "grande", 2, 1, 1, 5, 2)));
    }
}
