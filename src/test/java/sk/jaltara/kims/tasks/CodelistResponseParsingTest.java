/*
 * Checks that the converter CodelistTaskSource registers for each codelist turns a server reply
 * into the expected entity list. parse builds the reply envelope around a JSON array and converts
 * it through GenericServerResponse. It also asserts the success flag, the tag and TotalCount
 * before handing back the entities. The second test covers absent or null optional fields, partly
 * by calling each entity's own converter directly on a JSONObject with a Result array.
 */
package sk.jaltara.kims.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvabex.android.net.GenericServerResponse;
import sk.dorvabex.android.net.StreamResultConverter;
import sk.jaltara.kims.common.ApplicationConstants.ApplicationCodelist;
import sk.jaltara.kims.data.Characteristic;
import sk.jaltara.kims.data.Habitat;
import sk.jaltara.kims.data.Layer;
import sk.jaltara.kims.data.Taxon;
import sk.jaltara.kims.data.Taxonomy;
import sk.jaltara.kims.data.Tml;

/** Each codelist's server reply parses through the converter the app picks for it. */
@RunWith(RobolectricTestRunner.class)
public class CodelistResponseParsingTest {

    @SuppressWarnings("unchecked")
    private static <T> List<T> parse(ApplicationCodelist codelist, String resultArray) throws Exception {
        // The registry is typed with the raw StreamResultConverter, so the element type comes from
        // the caller's assignment through the unchecked cast.
        Map<ApplicationCodelist, StreamResultConverter> converters = CodelistTaskSource.getConverters();
        String reply = "{\"IsOk\":true,\"StatusMessage\":\"OK\",\"Result\":" + resultArray + ",\"TotalCount\":1}";
        GenericServerResponse<List<T>, ApplicationCodelist> response =
                GenericServerResponse.convert(reply, converters.get(codelist), codelist);
        // The response's tag echoes the codelist passed to convert, and TotalCount is kept as the
        // string "1".
        assertTrue(response.Success);
        assertEquals(codelist, response.Tag);
        assertEquals("1", response.TotalCount);
        return response.Result;
    }

    @Test
    public void everyCodelistReplyParsesIntoItsEntities() throws Exception {
        // The second taxon has a null TaxonomyNameSK and no TaxonomyID at all; both come out as
        // null.
        List<Taxon> taxa = parse(ApplicationCodelist.Taxon, "[{\"TaxonID\":7,\"TaxonNameSK\":\"vydra riečna\","
                + "\"TaxonomicalCategoryID\":3,\"TaxonomyNameSK\":\"Lutra lutra\",\"TaxonomyType\":\"zoologia\",\"TaxonomyID\":11},"
                + "{\"TaxonID\":8,\"TaxonNameSK\":\"plesnivec\",\"TaxonomyNameSK\":null}]");
        assertEquals(2, taxa.size());
        Taxon otter = taxa.get(0);
        assertEquals(7, otter.getId());
        assertEquals("vydra riečna", otter.getName());
        assertEquals("Lutra lutra", otter.getTaxonomyName());
        assertEquals(Integer.valueOf(3), otter.getTaxonomicalCategoryId());
        assertEquals("zoologia", otter.getTaxonomyType());
        assertEquals(Integer.valueOf(11), otter.getTaxonomyId());
        assertNull(taxa.get(1).getTaxonomyName());
        assertNull(taxa.get(1).getTaxonomyId());

        List<Habitat> habitats = parse(ApplicationCodelist.Habitat, "[{\"HabitatID\":4,\"HabitatName\":\"Lužné lesy\"}]");
        assertEquals(4, habitats.get(0).getId());
        assertEquals("Lužné lesy", habitats.get(0).getName());

        // The TaxonomyIDList array becomes an int array in the same order.
        List<Characteristic> characteristics = parse(ApplicationCodelist.Characteristics,
                "[{\"ZoologicalOccurenceCharacteristicID\":5,\"ZoologicalOccurenceCharacteristicTitle\":\"negatívny nález\","
                + "\"ZoologicalOccurenceCharacteristicCode\":\"NEG\",\"Status\":\"active\",\"TaxonomyIDList\":[11,12]}]");
        Characteristic negative = characteristics.get(0);
        assertEquals(5, negative.getCharacteristicId());
        assertEquals("negatívny nález", negative.getName());
        assertEquals("NEG", negative.getCode());
        assertArrayEquals(new int[] {11, 12}, negative.getTaxonomyIds());

        // TmlCode becomes the name, TmlTitle the title, and Methodology the methodology URL.
        List<Tml> tmls = parse(ApplicationCodelist.Tml, "[{\"TmlID\":9,\"TmlCode\":\"T-9\",\"TmlTitle\":\"Dunaj\","
                + "\"HabitatID\":4,\"TaxonID\":7,\"Methodology\":\"http://host/m.pdf\",\"Latitude\":48.1,\"Longitude\":17.1}]");
        Tml tml = tmls.get(0);
        assertEquals(9, tml.getId());
        assertEquals("T-9", tml.getName());
        assertEquals("Dunaj", tml.getTitle());
        assertEquals(Integer.valueOf(4), tml.getHabitatId());
        assertEquals(Integer.valueOf(7), tml.getTaxonId());
        assertEquals("http://host/m.pdf", tml.getMethodologyUrl());
        assertEquals(48.1, tml.getLatitude(), 1e-9);
        assertEquals(17.1, tml.getLongitude(), 1e-9);

        // No Opacity is given, so the layer gets the default 0.5; ActiveLayersID is kept as the
        // string "1,2".
        List<Layer> layers = parse(ApplicationCodelist.Layer, "[{\"Title\":\"Ortofoto\",\"Type\":\"basemap\","
                + "\"Url\":\"http://host/wms\",\"DefaultVisible\":true,\"ActiveLayersID\":\"1,2\"}]");
        Layer layer = layers.get(0);
        assertEquals("Ortofoto", layer.getName());
        assertEquals("basemap", layer.getType());
        assertEquals("http://host/wms", layer.getUrl());
        assertTrue(layer.isVisibleDefault());
        assertEquals(0.5, layer.getOpacity(), 1e-9);
        assertEquals("1,2", layer.getActiveLayerIds());

        List<Taxonomy> taxonomies = parse(ApplicationCodelist.Taxonomy, "[{\"TaxonomyID\":11,\"TaxonomyNameSK\":\"Lutra lutra\","
                + "\"TaxonomicalCategoryCode\":\"SP\",\"TaxonomicalCategoryNameSK\":\"druh\"}]");
        Taxonomy taxonomy = taxonomies.get(0);
        assertEquals(11, taxonomy.getId());
        assertEquals("Lutra lutra", taxonomy.getName());
        assertEquals("SP", taxonomy.getTaxonomicalCategoryCode());
        assertEquals("druh", taxonomy.getTaxonomicalCategoryName());
    }

    @Test
    public void missingOrNullOptionalFieldsStayEmpty() throws Exception {
        // With no ZoologicalOccurenceCharacteristicID the characteristic id is 0, not an error.
        List<Characteristic> characteristics = parse(ApplicationCodelist.Characteristics,
                "[{\"ZoologicalOccurenceCharacteristicTitle\":\"stopy\",\"ZoologicalOccurenceCharacteristicCode\":\"S\"}]");
        assertEquals(0, characteristics.get(0).getCharacteristicId());
        assertEquals("stopy", characteristics.get(0).getName());

        // The converters accept a JSONObject holding a Result array directly, without the envelope
        // fields; JSON nulls in numeric and text fields become null.
        Taxon taxon = new Taxon.CodelistResultConverter().convert(new JSONObject("{\"Result\":[{\"TaxonID\":8,"
                + "\"TaxonNameSK\":\"plesnivec\",\"TaxonomicalCategoryID\":null,\"TaxonomyNameSK\":null,\"TaxonomyID\":null}]}")).get(0);
        assertNull(taxon.getTaxonomicalCategoryId());
        assertNull(taxon.getTaxonomyName());
        assertNull(taxon.getTaxonomyId());

        Tml tml = new Tml.CodelistResultConverter().convert(new JSONObject("{\"Result\":[{\"TmlID\":9,\"TmlCode\":\"T-9\","
                + "\"HabitatID\":null,\"TaxonID\":7,\"Latitude\":null,\"Longitude\":null}]}")).get(0);
        assertNull(tml.getHabitatId());
        assertEquals(Integer.valueOf(7), tml.getTaxonId());
        // Latitude is a nullable type, so a JSON null stays null instead of becoming 0.
        assertNull(tml.getLatitude());

        Layer layer = new Layer.CodelistResultConverter().convert(new JSONObject("{\"Result\":[{\"Title\":\"Ortofoto\","
                + "\"Type\":\"basemap\",\"Url\":\"u\",\"DefaultVisible\":null,\"Opacity\":null,\"ActiveLayersID\":null}]}")).get(0);
        // A null Opacity falls back to 0.5 just as an absent one does, and a null ActiveLayersID
        // stays null.
        assertEquals(0.5, layer.getOpacity(), 1e-9);
        assertNull(layer.getActiveLayerIds());
    }
}
