/*
 * Contract for codelist entries that expose an id and a name.
 */
package sk.jaltara.kims.data;

/**
 * rozhranie dat specifickych pre kodolist z modelu
 */
public interface ICodelist {

    int getId();

    String getName();

    void setId(int id);
}
