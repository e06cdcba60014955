/*
 * Holds one machine's data as public fields, set through one of two package-private constructors;
 * getMaquina uses the second.
 */
package net.evredex.imaquinaria.informesmaquinaria;

public class Maquina {
    public String CodigoUsuario,Descripcion,idGrupo,Grupo,Consume,Consume2,Produce,Produce2,Produce3,Consume3,Frente;
    public Double HoraMotor,HoraMotor2,HoraMotor3;

    /**
     * Sets identity and the three hour meters only; the consumption, production and Frente fields
     * stay null.
     */
    Maquina(String CodigoUsuario,String Descripcion,String idGrupo,String Grupo, Double HoraMotor, Double HoraMotor2, Double HoraMotor3){
        this.CodigoUsuario = CodigoUsuario;
        this.Descripcion = Descripcion;
        this.idGrupo = idGrupo;
        this.Grupo = Grupo;
        this.HoraMotor = HoraMotor;
        this.HoraMotor2 = HoraMotor2;
        this.HoraMotor3 = HoraMotor3;
    }

    /**
     * Takes a full tEquipos row in column order. HoraMotor3 and Consume3 stay null.
     */
    Maquina(String CodigoUsuario,String Descripcion,String idGrupo,String Grupo, Double HoraMotor, Double HoraMotor2,
            String Consume, String Consume2, String Produce, String Produce2, String Produce3, String Frente){
        this.CodigoUsuario = CodigoUsuario;
        this.Descripcion = Descripcion;
        this.idGrupo = idGrupo;
        this.Grupo = Grupo;
        this.HoraMotor = HoraMotor;
        this.Consume = Consume;
        this.Produce = Produce;
        this.Produce2 = Produce2;
        this.Produce3 = Produce3;
        this.HoraMotor2 = HoraMotor2;
        this.Consume2 = Consume2;
        this.Frente = Frente;
    }
}
