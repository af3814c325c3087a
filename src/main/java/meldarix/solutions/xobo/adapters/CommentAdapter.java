/*
 * Shows comments with the sender's name, the message text and a relative time. It also styles the
 * sender's avatar and name from the user record in Firebase Realtime Database. onBindViewHolder
 * sets fonts and text from the Comment and parses its date into HelperTools' time-ago text.
 * bindUserInfo attaches a listener on the sender's user path that restyles the avatar and name
 * whenever data arrives. Unlike the other adapters, each holder finds its own views in the view it
 * receives. A date that fails to parse makes onBindViewHolder throw the ParseException.
 */
package meldarix.solutions.xobo.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.ViewIds;
import meldarix.solutions.xobo.models.Comment;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.HelperTools;

public final class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    private final Context context;
    private final ArrayList<Comment> comments;

    public CommentAdapter(ArrayList<Comment> comments, Context context) {
        super();

        this.comments = comments;
        this.context = context;
        // Stable ids are on, but the id returned is just the position.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so each position inflates its own holder.
        return position;
    }

    public final Context getContext() {
        return context;
    }

    private void bindUserInfo(final CommentViewHolder viewHolder, int position) {
        // The path is /users/ followed by the comment's sender id.
        DatabaseReference user_reference = FirebaseDatabase.getInstance().getReference("/users/" + comments.get(position).getFromUserId());
        // addValueEventListener delivers the current value and then every later change, so the
        // styling follows edits to the user record.
        user_reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read falls back to the placeholder avatar and leaves the name
                // styling as it is.
                viewHolder.getAvatar().setImageResource(R.drawable.user_empty_profile_picture);
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                // A missing user record leaves the avatar and the name styling untouched.
                if (user == null) {
                    return;
                }
                boolean hasImageUrl = !user.getImageUrl().isEmpty();
                if (hasImageUrl) {
                    Glide.with(context)
                            .load(user.getImageUrl())
                            .into(viewHolder.getAvatar());
                }
                else {
                    viewHolder.getAvatar().setImageResource(R.drawable.user_empty_profile_picture);
                }
                // Verified users get a primary-colour name and border. Others get the normal text
                // colour and a light border. Both branches use the bold font.
                if (user.getVerified()) {
                    viewHolder.getUsername().setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    viewHolder.getUsername()
                            .setTypeface(ResourcesCompat.getFont(context,
                                    R.font.open_sans_bold));
                    viewHolder.getAvatar().setBorderColor(ContextCompat.getColor(context, R.color.colorPrimary));
                }
                else {
                    viewHolder.getUsername().setTextColor(ContextCompat.getColor(context, R.color.textColor));
                    viewHolder.getUsername()
                            .setTypeface(ResourcesCompat.getFont(context,
                                    R.font.open_sans_bold));
                    viewHolder.getAvatar().setBorderColor(ContextCompat.getColor(context, R.color.textColorF2));
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder viewHolder, final int position) {
        try {
            // The listener's callbacks arrive asynchronously, so its styling is applied after this
            // method has set the text and fonts below.
            bindUserInfo(viewHolder, position);

            Typeface bold_typeface = ResourcesCompat.getFont(context, R.font.open_sans_bold);
            Typeface light_typeface = ResourcesCompat.getFont(context, R.font.open_sans_regular);

            viewHolder.getUsername().setTypeface(bold_typeface);
            viewHolder.getMessage2().setTypeface(light_typeface);
            viewHolder.getDate().setTypeface(light_typeface);

            viewHolder.getUsername().setText(comments.get(position).getFromUsername());
            viewHolder.getMessage2().setText(comments.get(position).getMessage());

            String dateAdded = comments.get(position).getDateAdded();

            // The pattern expects a timestamp with 'T' between the date and time and no zone, and
            // the result is read in the default time zone. parse(String) need not consume the
            // whole text, so any trailing fraction or zone suffix is ignored.
            Date parsed_date = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)).parse(dateAdded);

            TextView dateView = viewHolder.getDate();

            String format = context.getString(R.string.date_util_output_comment);

            // The time-ago string is the single argument to the comment date format resource.
            Object[] format_args = new Object[]{(new HelperTools(context))
                    .getTimeAgo(parsed_date)};

            // Arrays.copyOf passes a same-length copy of the argument array as the varargs.
            String formatted_text = String.format(format, Arrays.copyOf(format_args, format_args.length));
            dateView.setText(formatted_text);
        } catch (ParseException e) {
            // sneakyThrow lets the checked ParseException leave a method that cannot declare it.
            // The leading throw tells the compiler this path ends here.
            throw sneakyThrow(e);
        }
    }

    @Override
    public CommentViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
        return new CommentViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception object is thrown as is. At
        // the call site T is inferred as RuntimeException, so no throws clause is required.
        throw (T) thrown;
    }

    public final class CommentViewHolder extends RecyclerView.ViewHolder {
        private final TextView usernameView;
        private final TextView messageView;
        private final CircleImageView avatarView;
        private final TextView dateView;

        /**
         * Looks up its four views in the item view it receives.
         */
        public CommentViewHolder(View view) {
            super(view);

            this.usernameView = view.findViewById(ViewIds.comment_username);
            this.messageView = view.findViewById(ViewIds.comment_text);
            this.avatarView = view.findViewById(ViewIds.comment_user_imageview);
            this.dateView = view.findViewById(ViewIds.comment_date);
        }

        public final CircleImageView getAvatar() {
            return avatarView;
        }

        public final TextView getMessage2() {
            return messageView;
        }

        public final TextView getDate() {
            return dateView;
        }

        public final TextView getUsername() {
            return usernameView;
        }
    }

}
