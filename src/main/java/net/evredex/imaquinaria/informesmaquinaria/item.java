/*
 * Pairs a code with its description, as held in Utils' action lists.
 */
package net.evredex.imaquinaria.informesmaquinaria;

public class item {
    public String Code;
    public String Descripcion;

    item(String code, String Descrip)
    {
        Code=code;
        Descripcion=Descrip;
    }

}
