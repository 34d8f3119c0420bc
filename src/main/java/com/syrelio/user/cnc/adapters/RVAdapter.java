package com.syrelio.user.cnc.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.models.ItemData;

import java.util.List;

/**
 * One history row per ItemData, showing its taxi number and date.
 */
public class RVAdapter extends RecyclerView.Adapter<RVAdapter.ItemViewHolder>{

    private List<ItemData> items ;


    /**
     * Keeps the caller's list itself; it must not be null, and changes show only after a notify
     * call.
     */
    public RVAdapter(List<ItemData> items){
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_historial, viewGroup,
                false);
        ItemViewHolder pvh = new ItemViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {

        itemViewHolder.nombre.setText("Taxi: "+ items.get(position).getNumero());
        itemViewHolder.visitas.setText("Fecha: "+ items.get(position).getFecha());

    }

    /**
     * Holds the two TextViews so binding does not look them up again for each row.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nombre;
        public TextView visitas;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nombre = (TextView) itemView.findViewById(R.id.title);
            visitas = (TextView) itemView.findViewById(R.id.created);
        }
    }

}
