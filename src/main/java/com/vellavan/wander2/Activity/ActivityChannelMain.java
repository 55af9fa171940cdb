/*
 * Extends the chat screen with a sub-channel panel: onCreate loads the stored channel,
 * refresh_channel rebuilds the list from the local sub-channel table, and a tap or a successful
 * create opens ActivitySubChannelChat. Server calls for detail, join, leave and ping are supplied
 * through the overridden hooks, and the header values fall back to empty or zero while channel is
 * null. List positions and subChannels share one order, so the click handler relies on
 * refresh_channel filling both together.
 */
package com.vellavan.wander2.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.vellavan.wander2.R;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.Photo;
import com.vellavan.wander2.model.SubChannel;
import com.vellavan.wander2.table.TableChannel;
import com.vellavan.wander2.table.TableSubChannel;

import java.util.ArrayList;

/**
 * A channel's screen: its chat (ActivityChannelChat) for a top-level channel, joined from the list or by an
 * accepted invitation, with its sub-channels in the second panel. Extras: ID, TYPE, CITYCODE, ID_SUB (0) and
 * INVITE_ID.
 */
public class ActivityChannelMain extends ActivityChannelChat {
    TableSubChannel tableSubChannel;
    ArrayList<SubChannel> subChannels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tableSubChannel = new TableSubChannel(this);
        channel = new TableChannel(this).getIDObject(id, cityCode);
        ((ListView) findViewById(R.id.listview_sub)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
                openSubChannel(subChannels.get(position));
            }
        });
    }

    @Override
    void refresh_channel() {
        super.refresh_channel();
        subChannels.clear();
        ArrayList<String> names = new ArrayList<>();
        Cursor c = tableSubChannel.getAll(id);
        while (c.moveToNext()) {
            SubChannel subChannel = TableSubChannel.Convert(c);
            subChannels.add(subChannel);
            // Each row reads as the name with its count, e.g. a sub-channel named Trips with 4
            // gives "Trips (4)".
            names.add(subChannel.getName() + " (" + subChannel.getCount() + ")");
        }
        // The cursor is closed before the adapter is set; only the copied names are shown.
        c.close();
        ((ListView) findViewById(R.id.listview_sub)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /**
     * Creates a sub-channel of this channel under the typed name, joins it and opens it.
     */
    public void button_create_sub(View view) {
        final SubChannel subChannel = new SubChannel();
        subChannel.setChannel(channel);
        subChannel.setChannel_type(TableSubChannel.TYPE_SUBCHANNEL);
        subChannel.setName(edit_subchannel.getText().toString().trim());
        // The name is trimmed first, so input of only spaces is also refused here, before any
        // server call.
        if (subChannel.getName().isEmpty()) {
            showToast(R.string.err_empty_channel_name);
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The join is only tried when the create succeeded, and the user's channel list is
                // refetched only when both did.
                boolean created = server.createSubchannel(subChannel, "") && server.joinSubChannel(subChannel, "");
                if (created) {
                    server.getMyChannel();
                }
                return created;
            }

            @Override
            protected void onPostExecute(Boolean created) {
                hideLoading();
                if (created) {
                    // The field is cleared only on success, so a failed name stays for editing.
                    edit_subchannel.setText("");
                    openSubChannel(subChannel);
                } else {
                    // Any failure of create or join is shown as a duplicate name message.
                    showToast(R.string.err_duplicate_channel_name);
                }
            }
        }.execute();
    }

    void openSubChannel(SubChannel subChannel) {
        Intent intent = new Intent(this, ActivitySubChannelChat.class);
        // The parent channel's id goes as ID and the sub-channel's own id as ID_SUB; the city code
        // is this screen's.
        intent.putExtra("ID", subChannel.getChannel_id());
        intent.putExtra("ID_SUB", subChannel.getId());
        intent.putExtra("TYPE", TableSubChannel.TYPE_SUBCHANNEL);
        intent.putExtra("CITYCODE", cityCode);
        startActivity(intent);
    }

    @Override
    String title() {
        return channel == null ? "" : "#" + channel.getName();
    }

    @Override
    String subtitle() {
        return channel == null || channel.getDesc() == null ? "" : channel.getDesc();
    }

    @Override
    Photo photo() {
        return channel == null ? null : channel.getPhoto();
    }

    @Override
    int count() {
        return channel == null ? 0 : channel.getCount();
    }

    @Override
    int owner() {
        // Zero stands for no owner when either the channel or its owner is missing.
        return channel == null || channel.getOwner() == null ? 0 : channel.getOwner().getId();
    }

    @Override
    void loadDetail() {
        Channel detail = server.getChannelDetail(id, type, cityCode);
        // A null detail keeps the current channel and skips fetching sub-channels.
        if (detail != null) {
            channel = detail;
            server.getSubChannelList(channel);
        }
    }

    @Override
    boolean joinNow(String invite) {
        // With no channel loaded, joining fails without a server call.
        boolean joined = channel != null && server.joinChannel(channel, invite);
        if (joined) {
            server.getMyChannel();
        }
        return joined;
    }

    @Override
    boolean leaveNow() {
        return server.quitChannel(channel);
    }

    @Override
    void ping() {
        server.channelActive(channel);
    }
}
