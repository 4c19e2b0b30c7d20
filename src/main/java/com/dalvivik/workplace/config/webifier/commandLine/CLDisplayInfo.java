/*
 * Holds terminal display sizes as ints. Each setter takes text and parses it with
 * Integer.parseInt, so non-numeric text throws NumberFormatException and leaves the old value in
 * place.
 */
package com.dalvivik.workplace.config.webifier.commandLine;

public class CLDisplayInfo {

    private int     rows  ;
    private int     columns ;
    private int     fontSize ;
    private int     bufferSize ;

    /**
     * Defaults are a font size of 15 and zero for rows, columns and buffer size.
     */
    public CLDisplayInfo(){
        rows = 0;
        columns = 0;
        fontSize  = 15;
        bufferSize = 0;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = Integer.parseInt(rows);
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = Integer.parseInt(columns);
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = Integer.parseInt(fontSize);
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(String bufferSize) {
        this.bufferSize = Integer.parseInt(bufferSize);
    }
}
