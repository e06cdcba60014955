/*
 * Adapts a list of cEvento to list rows, using one row layout for both the list and the dropdown.
 * Row views are reused through a ViewHolder kept in each view's tag, so findViewById runs only
 * once per inflated row. getView also tints TP and ACT rows, while dropdown rows keep the layout's
 * own background.
 */
package net.evredex.imaquinaria.informesmaquinaria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class eventCustomAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<cEvento> objects;

    public eventCustomAdapter(Context context, ArrayList<cEvento> objects) {
        inflater = LayoutInflater.from(context);
        this.objects=objects;
    }

    @Override
    public int getCount() {
        // A null list is reported as empty, but getItem and getView still assume a non-null list.
        return objects == null ? 0 : objects.size();
    }

    @Override
    public cEvento getItem(int position) {
        return  objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = getCustomView(position, convertView, parent);
        switch (objects.get(position).Tipo) {
            case "TP":
                v.setBackgroundResource(R.color.colorTP);
                break;
            case "ACT":
                v.setBackgroundResource(R.color.colorAct);
                break;
            default:
                // Resetting the background matters because a reused view may still carry the tint
                // of a previous TP or ACT row.
                v.setBackgroundResource(0);
                break;
        }
        return v;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // Retrieve data according to position
        // Don't forget to check convertView is null or not for efficiency.

        ViewHolder holder;
        // It is holder stuff.
        if (convertView == null) {

            holder = new ViewHolder();

            // Runs only for new rows; the holder built here is stored in the tag and read back
            // when Android hands the view in again.
            convertView = inflater.inflate(R.layout.eventorow, null);
            holder.txtFecha = convertView.findViewById(R.id.pFecha);
            holder.txtOperador = convertView.findViewById(R.id.pOperador);
            holder.txtHoraMotor = convertView.findViewById(R.id.pHoraMotor);
            holder.txtUbicacion = convertView.findViewById(R.id.pUbicacion);
            holder.txtTipo = convertView.findViewById(R.id.pTipo);
            holder.txtCodigoDesc = convertView.findViewById(R.id.pCodigoDesc);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtFecha.setText(objects.get(position).Fechahora);
        holder.txtOperador.setText(objects.get(position).Operador);
        // One decimal in the default locale, so 1234.56 shows as 1234.6; a null HoraMotor prints
        // "null".
        holder.txtHoraMotor.setText( String.format("%.1f", objects.get(position).HoraMotor));
        holder.txtUbicacion.setText(objects.get(position).Ubicacion);
        holder.txtTipo.setText(objects.get(position).Tipo);
        holder.txtCodigoDesc.setText(objects.get(position).getDescripcion());

        return convertView;
    }


    /**
     * Caches the six TextViews of one row.
     */
    private class ViewHolder {
        TextView txtFecha;
        TextView txtOperador;
        TextView txtHoraMotor;
        TextView txtUbicacion;
        TextView txtTipo;
        TextView txtCodigoDesc;
    }

}
