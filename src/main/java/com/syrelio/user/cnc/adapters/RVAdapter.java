/*
 * Binds a list of ItemData to history rows in a RecyclerView. Each row is inflated from
 * item_historial, and its holder looks up the two TextViews once. onBindViewHolder then fills them
 * with the taxi number and date, each prefixed by a Spanish label.
 */
package com.syrelio.user.cnc.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.models.ItemData;

import java.util.List;

public class RVAdapter extends RecyclerView.Adapter<RVAdapter.ItemViewHolder>{

    /**
     * The caller's list is kept by reference, so changes to it appear only after the adapter is
     * notified.
     */
    private List<ItemData> items ;


    public RVAdapter(List<ItemData> items){
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving RecyclerView to attach it.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_historial, viewGroup,
                false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {

        // For example, a number of 12 shows as "Taxi: 12".
        itemViewHolder.numero.setText("Taxi: "+ items.get(position).getNumero());
        itemViewHolder.fecha.setText("Fecha: "+ items.get(position).getFecha());

    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView numero;
        public TextView fecha;

        /**
         * The lookups happen once per holder, so rebinding a recycled row only sets text.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            numero = (TextView) itemView.findViewById(R.id.title);
            fecha = (TextView) itemView.findViewById(R.id.created);
        }
    }

}
