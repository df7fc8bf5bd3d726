package sk.jaltara.kims.data;

/**
 * rozhranie dat viazanych na pouzivatela
 */
public interface IUserSpecific {

    /**
     * vrati id uzivatela
     */
    int getUserId();

    /**
     * nastavi id uzivatela
     */
    void setUserId(int id);
}
