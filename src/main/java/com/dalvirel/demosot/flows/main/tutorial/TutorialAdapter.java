/*
 * Feeds the tutorial pager: each item inflates the tutorial image layout and shows the drawable id
 * at its position. The constructor keeps the list it is given, so the pager shows exactly what the
 * activity put in it.
 */
package com.dalvirel.demosot.flows.main.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvirel.demosot.R;

import java.util.ArrayList;

public class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.imageHolder>{
    private Context context;
    /**
     * The initial empty list is replaced by the constructor's argument.
     */
    private ArrayList<Integer> arrayList = new ArrayList<>();
    public TutorialAdapter(Context context, ArrayList<Integer> arrayList){
        this.context = context;
        this.arrayList = arrayList;
    }
    @NonNull
    @Override
    public imageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_tutorial_image, parent, false);
        return new imageHolder((view));
    }

    @Override
    public void onBindViewHolder(@NonNull imageHolder holder, int position) {
        // Position maps straight to the list index, so pages appear in the order the ids were
        // added.
        holder.tutorialImage.setImageResource(arrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }



    /**
     * Finds the image view once when the holder is created, so binding only sets the image
     * resource.
     */
    public class imageHolder extends RecyclerView.ViewHolder{
        ImageView tutorialImage;
        public imageHolder(View itemView){
            super(itemView);
            tutorialImage = itemView.findViewById(R.id.tutorialImage);
        }
    }
}
