/*
 * Answers an object's genre text from its GenreUnit, which must be set before getGenre is called.
 */
package com.vallenex.android.interfaces;

public interface Genre {

    GenreUnit getGenreUnit();

    void setGenreUnit(GenreUnit unit);

    /**
     * The genres joined with ", ".
     */
    default String getGenre() {
        return getGenreUnit().getGenre();
    }
}
