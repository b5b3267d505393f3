/*
 * Supplies rows for a list view from content items, drawing each as an ad container, a story card
 * or a fact card. getView picks the kind from the item. Ads get a LinearLayout built once per
 * position and kept in adHashMap, filled by an FBNativeAdHelper that is also kept. Other items
 * reuse or inflate list_story_item, which holds a story and a fact section, and a build method
 * shows one section and fills it. onDestroy must come last, as it nulls the shared state.
 */
package com.evlevia.tales.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevia.tales.R;
import com.evlevia.tales.activites.EditionActivity;
import com.evlevia.tales.interfaces.ContentItemTaskCallbackHandler;
import com.evlevia.tales.model.database.ContentItem;
import com.evlevia.tales.utils.Constants;
import com.evlevia.tales.utils.FBNativeAdHelper;
import com.evlevia.tales.utils.Utility;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class MainContentItemsAdapter extends ArrayAdapter<ContentItem>{

    /**
     * Backing list for getCount, getItem and getView; the shown code never adds rows to
     * ArrayAdapter's own storage, so these overrides are the only source of rows.
     */
    ArrayList<ContentItem> mContentItems = new ArrayList<>();

    /**
     * Ad containers keyed by list position, so scrolling back to an ad row returns the same view
     * and ad; keys match only while item order stays the same.
     */
    HashMap<Integer, LinearLayout> adHashMap = new HashMap<>();

    ArrayList<FBNativeAdHelper> mFBNativeAdHelperList = new ArrayList<>();

    private Context context;
    ContentItemTaskCallbackHandler mCallbackHandler;

    public MainContentItemsAdapter(Context context,  ArrayList<ContentItem> contentItems, ContentItemTaskCallbackHandler callbackhandler) {
        super(context, -1);
        this.context = context;
        mContentItems = contentItems;
        this.mCallbackHandler=callbackhandler;
    }
    /**
     * Only swaps the list reference: it does not call notifyDataSetChanged, and cached ad
     * containers stay keyed to the old positions.
     */
    public void setContentItems(ArrayList<ContentItem> contentItems){
        mContentItems = contentItems;
    }
    @Override
    public ContentItem getItem(int position) {
        return mContentItems.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentItem contentItem = mContentItems.get(position);
        View view;

        if(contentItem.isAd()){
            // Ad rows ignore convertView and return their cached container, so a recycled view is
            // never reused for an ad.
            if(adHashMap.containsKey(position))
                view = adHashMap.get(position);
            else {
                LinearLayout ll = createLinearLayout();
                adHashMap.put(position, ll);

                // The cast requires the adapter's context to be an EditionActivity; the helper
                // fills the new container.
                mFBNativeAdHelperList.add(new FBNativeAdHelper((EditionActivity)context, ll, contentItem, true));
                view = ll;
            }
        }
        else{
            int itemType = contentItem.getContentType();
            // A recycled view is reused only if it is a story row; an ad container has no
            // storyItem id, so it forces a fresh inflate.
            if(convertView==null ||convertView.getId()!=R.id.storyItem ){
                Log.i("tag", "new view created");
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_story_item, parent, false);
            }
            // Like and share layouts exist in both sections, and each is tagged with the position
            // so click handlers can find the item; the next two calls tag the fact section's
            // copies directly.
            convertView.findViewById(R.id.likeViewLayout).setTag(position);
            convertView.findViewById(R.id.shareButtonLayout).setTag(position);

            convertView.findViewById(R.id.listFactItem).findViewById(R.id.shareButtonLayout).setTag(position);
            convertView.findViewById(R.id.listFactItem).findViewById(R.id.likeViewLayout).setTag(position);

            ImageView likeImageView = (ImageView) convertView.findViewById(itemType == 1 ? R.id.listStoryItem : R.id.listFactItem).findViewById(R.id.likeImageView);
            likeImageView.setImageResource(contentItem.isLiked()? R.drawable.liked: R.drawable.like);

            // Type 1 is a story; every other type is shown as a fact card
            view = (itemType == 1
                ? buildStoryItemView(convertView, position)
                : buildFactItemView(convertView, position));
        }

        return view;
    }

    private LinearLayout createLinearLayout() {
        LinearLayout linearLayout = new LinearLayout(context);

        AbsListView.LayoutParams LLParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(LLParams);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        return linearLayout;
    }

    @Override
    public int getCount() {
        return mContentItems.size();
    }


    /**
     * Shows the fact section and fills it, choosing decorations from the neighbours: for types [2,
     * 2, 3], position 0 may show a header, and position 1 shows a separator and a gap.
     */
    private View buildFactItemView(View view, int position){
        view.findViewById(R.id.listStoryItem).setVisibility(View.GONE);
        view.findViewById(R.id.listFactItem).setVisibility(View.VISIBLE);
        ContentItem contentItem = mContentItems.get(position);
        int itemType = contentItem.getContentType();

        TextView contentTextView = (TextView) view.findViewById(R.id.contentTextView);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        TextView headerTextView = (TextView) view.findViewById(R.id.headerTextView);

        View gapView = view.findViewById(R.id.factItemGapView);
        View separatorView = view.findViewById(R.id.separatorView);

        View factItemImgCornersView = view.findViewById(R.id.factItemImgCorners);

        factItemImgCornersView.setVisibility(itemType == 3 ? View.VISIBLE : View.GONE);
        String ContentItemTypeText = ContentItem.getContentItemDescription(itemType);
        headerTextView.setText(ContentItemTypeText);
        //Keep hidden
        headerTextView.setVisibility(View.GONE);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "JandaManateeSolid.ttf");
        headerTextView.setTypeface(tf);
        gapView.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);

        // A header appears only at the start of a group of equal types, and only when the type has
        // a non-empty description; later rows of the group get a separator instead.
        if( (position!=0) && mContentItems.get(position-1).getContentType()==itemType){
            separatorView.setVisibility(View.VISIBLE);
        }
        else if(!Utility.isNullorEmty(ContentItemTypeText)){
            headerTextView.setVisibility(View.VISIBLE);
        }

        //Show gap view for last item of a group
        if( (position+1)< mContentItems.size() &&  mContentItems.get(position+1).getContentType()!=itemType){
            gapView.setVisibility(View.VISIBLE);
        }


        contentTextView.setText(contentItem.getContentDescription());

        // Types 3 and 4 load image 1 under the item's content id; Picasso shows the placeholder
        // while loading and the error drawable if loading fails.
        if(itemType == 3 || itemType == 4) {
            int factItemImgNo = 1;
            String imgURL = String.format("%s/%s/%d.jpg", "http://storyhost.example/tales/res/images", "" + contentItem.getContentID(), factItemImgNo);
            Picasso.with(context).load(imgURL).placeholder(R.drawable.icon_placeholder).error(R.drawable.icon_placeholder_error).into(imageView);
        }
        else{
            // A recycled row may still be loading a type 3/4 image, which would replace this one.
            Picasso.with(context).cancelRequest(imageView);
            // setBackground exists from API 16, so older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                imageView.setBackground(null);
            } else {
                imageView.setBackgroundDrawable(null);
            }
            imageView.setImageResource(R.drawable.jokes1);
        }

        return view;
    }

    /**
     * Shows the story section and fills it with title, description and image 1 from the
     * serverImageDir folder under the content id, so content id 42 gives
     * .../42/<serverImageDir>/1.jpg.
     */
    private View buildStoryItemView(View view, int position){
        view.findViewById(R.id.listStoryItem).setVisibility(View.VISIBLE);
        view.findViewById(R.id.listFactItem).setVisibility(View.GONE);

        TextView storyDescriptionTextView = (TextView) view.findViewById(R.id.storyDescriptionTextView);
        TextView storyNameTextView = (TextView) view.findViewById(R.id.storyNameTextView);
        ImageView storyImageView = (ImageView) view.findViewById(R.id.storyImageView);

        ContentItem si = mContentItems.get(position);

        storyDescriptionTextView.setText(si.getContentDescription());
        storyNameTextView.setText(si.getContentTitle());

        //Load story image from server
        int storyImgNo = 1;
        String imgDir = Constants.serverImageDir;
        String imgURL = String.format("%s/%s/%s/%d.jpg", "http://storyhost.example/tales/res/images", "" + si.getContentID(), imgDir, storyImgNo);
        Picasso.with(context).load(imgURL).placeholder(R.drawable.poster_loading_image).error(R.drawable.placeholder_error).into(storyImageView);

        return view;
    }

    /**
     * Releases every ad helper, then drops all references; the adapter must not be used
     * afterwards, since getCount and getView read the nulled list.
     */
    public void onDestroy(){
        for(FBNativeAdHelper adHelper : mFBNativeAdHelperList)
            adHelper.onDestroy();

        mFBNativeAdHelperList.clear();
        context = null;
        mContentItems = null;
        mCallbackHandler = null;
        adHashMap = null;
        mFBNativeAdHelperList = null;
    }
}
