/*
 * Holds shared constants: activity request and response codes, string keys, finding and layer type
 * codes, registration keys, map and bitmap sizing values, the codelist catalogue and backend
 * endpoint URLs. Nested classes group related values. The ApplicationCodelist enum ties each
 * codelist to a numeric id, a display name, a backend path, two sync flags, an entity class and an
 * init-file regex. Backend builds each endpoint URL constant once, during class initialization,
 * from the configuration returned by BackendConfiguration.obtain(). A later configuration change
 * is therefore not seen while the class stays loaded.
 */
package sk.jaltara.kims.common;

import sk.jaltara.kims.data.Characteristic;
import sk.jaltara.kims.data.Habitat;
import sk.jaltara.kims.data.Layer;
import sk.jaltara.kims.data.Taxon;
import sk.jaltara.kims.data.Taxonomy;
import sk.jaltara.kims.data.Tml;

public class ApplicationConstants {
	public static final int NEGATIVE_RESPONSE = -1;
	public static final int DEFAULT_RESPONSE = 1;
	public static final int NEW_FINDING_REQUEST = 1984;
	public static final int EDIT_FINDING_REQUEST = 1985;
	public static final int GETLOCATION_REQUEST = 1986;
	public static final int AUDIO_REQUEST = 1987;
	public static final int CAMERA_REQUEST = 1337;
	public static final int GALLERY_REQUEST = 1338;
	public static final int NEW_MONITORING_REQUEST = 2008;

    public static final String TAB_ITEMS = "_tab_items_frag";
    public static final String TAB_DETAILS = "_tab_details_frag";
	public static final String KEY_FINDING = "kfinding";
	public static final String KEY_FINDING_TYPE = "kfindingType";
	public static final String KEY_ID = "id";
	public static final String KEY_LATITUDE = "lat";
	public static final String KEY_LONGITUDE = "lon";
	public static final String KEY_LATLON = "latLon";
	public static final String KEY_TML_SELECTED = "selectedTml";
	public static final String KEY_LAYERS_DEFAULT = "defaultLayers";
	public static final String KEY_LAYER_BASEMAP = "baseMap";
	public static final int UNKNOWN_ID = -1;

	/**
	 * Integer finding type codes run from 0 to 3. Each taxonomy type string comes as a pair of
	 * spellings, and the second of each pair ends in _EN.
	 */
	public static class FindingType {
		public static final int TAXON = 0;
		public static final int BOTANICALTAXON = 1;
		public static final int HABITAT = 2;
		public static final int INVASIVE = 3;

		public static final String TAXONOMY_TYPE_ZOOLOGICAL = "zoologia";
		public static final String TAXONOMY_TYPE_ZOOLOGICAL_EN = "zoological";

		public static final String TAXONOMY_TYPE_BOTANICAL = "botanika";
		public static final String TAXONOMY_TYPE_BOTANICAL_EN = "botanical";

		public static final String TAXONOMY_TYPE_BIOTOPICAL = "biotop";
		public static final String TAXONOMY_TYPE_BIOTOPICAL_EN = "biotopical";
	}

	/**
	 * Layer type codes are distinct ints from 0 to 2, used to tell basemaps, default layers and
	 * monitoring layers apart.
	 */
	public static class LayerType {
		public static final int BASEMAP = 0;
		public static final int DEFAULT_LAYER = 1;
		public static final int MONITORING_LAYER = 2;
	}

	/**
	 * Keys for the registered user. The KEY_LAST_USER_* keys are separate from the current-user
	 * keys, so both sets of values can be stored side by side.
	 */
	public static class Registration {
		public static final String KEY_COMPLETE = "registrationComplete";
		public static final String KEY_LOGGED = "logged";
		public static final String KEY_ID = "id";
		public static final String KEY_USERNAME = "userName";
		public static final String KEY_PASSWORD = "password";
		public static final String KEY_LAST_USER_ID = "last.user.id";
		public static final String KEY_LAST_USER_USERNAME = "last.user.userName";
		public static final String KEY_LAST_USER_PASSWORD = "last.user.password";

		@Deprecated
		public static final String KEY_FIRSTNAME = "firstName";

		@Deprecated
		public static final String KEY_LASTNAME = "lastName";
	}

	public static class Map {
		public static final float MINIMAL_ZOOM = 2.0f;
	}

	public static class Bitmaps {
		public static final float RESIZE_FACTOR = .25f;
		public static final int CROP_TO_WIDTH = 132;
		public static final int CROP_TO_HEIGHT = 100;
		 
	}
	
	public enum ApplicationCodelist {
		/**
		 * Ids do not follow declaration order: Taxon is 1, Taxonomy 2, Habitat 3, Tml 4, Layer 5
		 * and Characteristics 6, so ordinal() and getId() differ. Each pattern accepts the entity
		 * name, an underscore, exactly eight digits and a txt extension in any letter case. For
		 * example, Taxon_12345678.TXT matches Taxon's pattern, but Taxon_1234567.txt does not.
		 */
		Characteristics(6, "Characteristics", "Proceed/ZoologicalOccurenceCharacteristicList",
				true, true, Characteristic.class, "^Characteristics_[\\d]{8}\\.[T,t][X,x][T,t]$"), Layer(5, "Layer", "Proceed/LayerList", true,
				false, Layer.class, "^Layer_[\\d]{8}\\.[T,t][X,x][T,t]$"), Tml(
				4, "Tml", "Proceed/TmlList", true, false, Tml.class, "^Tml_[\\d]{8}\\.[T,t][X,x][T,t]$"), Habitat(3, "Biotop", "Proceed/HabitatList", true, true, Habitat.class, "^Habitat_[\\d]{8}\\.[T,t][X,x][T,t]$"),
				Taxon(1, "ZOO", "Proceed/TaxonList", true, true, Taxon.class, "^Taxon_[\\d]{8}\\.[T,t][X,x][T,t]$"), Taxonomy(2,
				"Botanika", "Proceed/TaxonomyList", false,
				false, Taxonomy.class, "^Taxonomy_[\\d]{8}\\.[T,t][X,x][T,t]$");

		private final int id;
		/**
		 * The display name differs from the constant name for some entries: Habitat's is "Biotop",
		 * Taxon's is "ZOO" and Taxonomy's is "Botanika".
		 */
		private final String name;
		private final String urlSuffix;

		private final boolean synchronizeKimsInte;
		private final boolean synchronizeKimsPublic;
		private final Class<?> entityClass;
		private final String initFileNamePattern;

		ApplicationCodelist(int id, String name, String urlSuffix, boolean synchronizeKimsInte,
				boolean synchronizeKimsPublic, Class<?> entityClass, String initFileNamePattern) {
			this.id = id;
			this.name = name;
			this.urlSuffix = urlSuffix;

			this.synchronizeKimsInte = synchronizeKimsInte;
			this.synchronizeKimsPublic = synchronizeKimsPublic;
			this.entityClass = entityClass;
			this.initFileNamePattern = initFileNamePattern;
		}

		public Class<?> getEntityClass() {
			return entityClass;
		}

		public int getId() {
			return id;
		}

		public String getInitFileNamePattern() {
			return initFileNamePattern;
		}

		public String getName() {
			return name;
		}

		public String getUrlSuffix() {
			return urlSuffix;
		}

		/**
		 * isInte true selects the synchronizeKimsInte flag, and false selects
		 * synchronizeKimsPublic. Taxonomy returns false for both. Layer and Tml return true only
		 * when isInte is true.
		 */
		public boolean isSynchronize(boolean isInte) {
			return isInte ? synchronizeKimsInte : synchronizeKimsPublic;
		}
	}

	public static class Backend {
		
		/**
		 * Plain concatenation with no separator added. The base already ends in "/" from
		 * BackendConfiguration.toString(), so a path that starts with "/" would produce a double
		 * slash.
		 */
		public static String constructBackendUrl(String path)
		{
			return baseUrl + path;
		}
		
		/**
		 * Static fields initialize in textual order, so this must stay above the URL constants. If
		 * it were moved below them, constructBackendUrl would read a null baseUrl and build
		 * strings starting with "null".
		 */
		private static final String baseUrl = BackendConfiguration.obtain().toString();
			

		public static final String NEW_FINDING = constructBackendUrl("Proceed/OccurenceRecordInsert");
		public static final String CREATE_REGISTRATION = constructBackendUrl("Proceed/Registration");
		public static final String VERIFY_REGISTRATION = constructBackendUrl("Proceed/Authentificate");

		public static final String NEW_MONITORING = constructBackendUrl("Proceed/MonitoringRecordInsert");

		public static final String TRANSFORM_POINT = constructBackendUrl("Proceed/TransformPoint");
		public static final String MEDIASIZE = constructBackendUrl("Settings/MediaSize");
		/**
		 * Placeholder tokens that prepareParametrizedUrl substitutes inside a URL template.
		 */
		public static final String FINDING_ITEM_UPLOAD_ID = "%ID%";
		public static final String FINDING_ITEM_UPLOAD_USERNAME = "%USERNAME%";
		public static final String FINDING_ITEM_UPLOAD_PWD = "%PWD%";

		public static final String FINDING_ITEM_UPLOAD_IMAGE = constructBackendUrl("Proceed/UploadImage");
		public static final String FINDING_ITEM_UPLOAD_VIDEO = constructBackendUrl("Proceed/UploadVideo");

		public static final String FINDING_ITEM_UPLOAD_AUDIO = constructBackendUrl("Proceed/UploadSound");

		/**
		 * Each replace substitutes every occurrence, in the order id, username, pwd. For example,
		 * "x?i=%ID%&u=%USERNAME%" with id "7" and username "ann" gives "x?i=7&u=ann". A null id,
		 * username or pwd makes String.replace throw NullPointerException.
		 */
		public static String prepareParametrizedUrl(String baseUrl, String id, String username, String pwd) {
			return baseUrl.replace(FINDING_ITEM_UPLOAD_ID, id).replace(FINDING_ITEM_UPLOAD_USERNAME, username).replace(FINDING_ITEM_UPLOAD_PWD, pwd);
		}
	}
}
