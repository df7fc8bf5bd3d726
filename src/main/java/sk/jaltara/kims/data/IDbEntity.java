package sk.jaltara.kims.data;

/**
 * rozhranie datoveho modelu pre databazu
 */
public interface IDbEntity {

    /** identifikator */
    int getId();
}
