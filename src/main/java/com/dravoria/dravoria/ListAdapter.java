/*
 * Binds a shared list of BleDevice objects to RecyclerView rows and forwards taps and long presses
 * to a RecyclerViewInterface by the row's current position. The adapter keeps the caller's list by
 * reference, so whoever changes the list must also call the matching notify method. Each holder
 * finds its views and registers its click listeners once, when it is created. onBindViewHolder
 * only fills in the texts.
 */
package com.dravoria.dravoria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {
    Context mcontext;
    ArrayList<BleDevice> mBleDeviceArrayList;
    private final RecyclerViewInterface mRecyclerViewInterface;

    public ListAdapter(
            Context context,
           ArrayList<BleDevice> mBleDeviceArrayList,
            RecyclerViewInterface mRecyclerViewInterface
    ) {
        this.mcontext = context;
        // The same list object as the caller's; getItemCount and binding read it live.
        this.mBleDeviceArrayList = mBleDeviceArrayList;
        this.mRecyclerViewInterface = mRecyclerViewInterface;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // With attachToRoot false, RecyclerView adds the row itself, while passing parent lets the
        // row's layout parameters resolve.
        View view = LayoutInflater.from(mcontext).inflate(R.layout.list_item, parent, false);

        return new MyViewHolder(view, mRecyclerViewInterface);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {


        // position must be within the list's current size, which holds as long as every list
        // change is followed by a notify call.
        BleDevice bleDevice = mBleDeviceArrayList.get(position);
        holder.tvTimeFormat.setText(bleDevice.getmTimeformat());
        holder.tvTempScale.setText(bleDevice.getmTempScale());
        holder.tvDeviceName.setText(bleDevice.getDeviceName());
        String deviceId = bleDevice.getDeviceId();
        // The id is shown in parentheses, so id 42 shows as (42).
        holder.tvDeviceId.setText("(" + deviceId + ")" );

    }

    @Override
    public int getItemCount() {
        return mBleDeviceArrayList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView tvTimeFormat;
        TextView tvTempScale;
        TextView tvDeviceId;
        TextView tvDeviceName;

        public MyViewHolder(@NonNull View itemView, RecyclerViewInterface recyclerViewInterface) {

            super(itemView);

            imageView = itemView.findViewById(R.id.image);
            tvTimeFormat = itemView.findViewById(R.id.time_format);
            tvTempScale = itemView.findViewById(R.id.temp_scale);
            tvDeviceId = itemView.findViewById(R.id.device_id);
            tvDeviceName = itemView.findViewById(R.id.device_name);

            // The listeners are set once per holder and read getAdapterPosition at click time, so
            // a recycled holder reports the row it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (recyclerViewInterface != null) {
                        int pos = getAdapterPosition();

                        // NO_POSITION means the row is being removed or is not laid out yet, so
                        // the click is dropped.
                        if (pos != RecyclerView.NO_POSITION) {
                            recyclerViewInterface.onItemClick(pos);
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (recyclerViewInterface != null) {
                        int pos = getAdapterPosition();

                        if (pos != RecyclerView.NO_POSITION) {
                            recyclerViewInterface.onItemLongClick(pos);
                        }
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });

    }
}
}
