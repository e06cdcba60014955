/*
 * Represents one logged machine event (shift start or end, TP, ACT, PING or cancel) with its time,
 * position, operator, location and motor hours. getDescripcion turns the type and code into
 * display text using Utils' lookup maps. getServerMessage builds the tilde-separated record sent
 * to the server. Edits follow setNewValues and then Update, which writes the changed fields to
 * tEventos through Utils.myDB.
 */
package net.evredex.imaquinaria.informesmaquinaria;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class cEvento {
    public String Fechahora;
    public String CodigoUsuario;
    public String Latitute;
    public String Longitude;
    public String Operador;
    public String Ubicacion;
    public String Tipo;
    public String Codigo;
    public String Area;
    public String Implementos;
    public String Notas;
    public String CreadoEl;
    public String Estado;
    public String Produce1;
    public String Produce2;
    public String Produce3;
    public String Produce4;
    public String Frente;
    public String HostId;
    /**
     * Boxed values; getServerMessage concatenates them, so a null one appears as "null".
     */
    public Double Velocidad;
    public Double HoraMotor;
    /**
     * Key that Update uses to find the row in tEventos.
     */
    public String idEvento;

    /**
     * Set to "" or 0.0 by the full constructor; setNewValues does not write them.
     */
    public String newCodigo;
    public String newFechaHora;
    public String newOperador;
    public String newUbicacion;
    public Double newHoraMotor;
    public String newProduce1;

    /**
     * Leaves every field null, including Tipo, which getDescripcion dereferences.
     */
    public cEvento() {

    }

    public cEvento(String idEvento, String fechahora, String codigoUsuario,
                   String latitute, String longitude, Double velocidad, String operador,
                   String ubicacion, Double horaMotor, String tipo, String codigo, String area, String implementos,
                   String notas, String creadoEl, String estado, String produce1, String produce2,
                   String produce3, String produce4, String frente, String hostId) {

        this.idEvento=idEvento;
        this.Fechahora = fechahora;
        this.CodigoUsuario = codigoUsuario;
        this.Latitute = latitute;
        this.Longitude = longitude;
        this.Velocidad = velocidad;
        this.Operador = operador;
        this.Ubicacion = ubicacion;
        this.HoraMotor = horaMotor;
        this.Tipo = tipo;
        this.Codigo = codigo;
        this.Area = area;
        this.Implementos = implementos;
        this.Notas = notas;
        this.CreadoEl = creadoEl;
        this.Estado = estado;
        this.Produce1 = produce1;
        this.Produce2 = produce2;
        this.Produce3 = produce3;
        this.Produce4 = produce4;
        this.Frente = frente;
        this.HostId = hostId;
        newCodigo="";
        newFechaHora="";
        newOperador="";
        newUbicacion="";
        newHoraMotor=0.0;
        newProduce1 ="";
    }

    /**
     * Changes only the in-memory values; nothing reaches the database until Update is called.
     */
    public void setNewValues(String sCodigo, String sFecHora, String sOperador, String sUbicacion, Double HoraM, String sProd1)
    {
        this.Codigo=sCodigo;
        this.Fechahora=sFecHora;
        this.Operador=sOperador;
        this.Ubicacion=sUbicacion;
        this.HoraMotor=HoraM;
        this.Produce1=sProd1;
    }

    /**
     * TP and ACT codes are looked up in Utils.cTP and Utils.cActividades, so an unknown code
     * yields "code: null". Other known types map to fixed labels, and any other type is returned
     * as is.
     */
    public String getDescripcion()
    {
        String sDescrip;
        if (Tipo.equals("TP")) sDescrip=Codigo + ": " + Utils.cTP.get(Codigo);
        else if (Tipo.equals("ACT")) sDescrip=Codigo + ": " + Utils.cActividades.get(Codigo);
        else {
            switch (Tipo) {
                case "CANCELTP":
                    sDescrip="Cancelacion de opcion";
                    break;
                case "PING":
                    sDescrip="Aviso al servidor";
                    break;
                case "INI":
                    sDescrip="Inicio Turno";
                    break;
                case "FIN":
                    sDescrip="Final Turno";
                    break;
                default:
                    sDescrip=Tipo;
                    break;
            }
        }
        return sDescrip;
    }

    public String getEventDescription()
    {
        return Fechahora + " " + getDescripcion();
    }

    public String getServerMessage()
    {
        // Takes the modification stamp from the device clock at the moment of the call.
        String nowDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());

        // Appends a new " Mod: ..." suffix on each call, so calling this twice stacks two stamps
        // in Notas.
        this.Notas=this.Notas + " Mod: " + nowDate;
        // Produces 19 tilde-separated fields, with constants "0.00", "", "0" and "0" in fixed
        // positions; the machine code and Frente come from Utils, not from this event.
        String sFullMsg = this.CreadoEl + "~" + this.Latitute + "~" + this.Longitude + "~" + this.Velocidad + "~" + Utils.CodigoMaquina + "~" + this.Fechahora + "~" + this.Ubicacion +"~" + this.Operador + "~" + this.Tipo + "~" + this.Codigo + "~" + this.HoraMotor + "~" + "0.00" + "~" + "" + "~" + this.Notas +"~" + "0" + "~" + this.Produce1 + "~" + this.Produce2 + "~0~" + Utils.Frente;

        return sFullMsg;
    }

    public static void getResumen(ArrayList<cEvento> objects){

        cEvento itm;
        String sFecha="";
        // If Fechahora carries seconds, parse(String) stops after the minutes and ignores the
        // rest.
        SimpleDateFormat dt  = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);


        for (int i = 0; i < objects.size(); i++) {
            itm = objects.get(i);
            if (sFecha.equals("")) sFecha=itm.Fechahora;
            else {
                try {
                    Date d= dt.parse(sFecha);
                    Date d2 = dt.parse(itm.Fechahora);
                    long diff = d2.getTime() - d.getTime();
                    long diffSeconds = diff / 1000 % 60;
                    long diffMinutes = diff / (60 * 1000) % 60;
                }
                catch (Exception e){
                    Log.d("Informes", "Fecha invalida: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Writes six columns to the tEventos row whose idEvento matches; a null HoraMotor is stored as
     * the text "null".
     */
    public Boolean Update()
    {
        return Utils.myDB.update("tEventos", "idEvento", idEvento,
                new String[]{"codigo", "fechahora", "Operador", "Ubicacion", "HoraMotor", "Produce1"},
                new String[]{Codigo, Fechahora, Operador, Ubicacion, String.valueOf(HoraMotor), Produce1});
    }

}
