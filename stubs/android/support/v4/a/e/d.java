// Stand-in for a renamed copy of the support library's notification builder, handing on to the
// real android.support.v4.app.NotificationCompat.Builder (support-compat 28).
package android.support.v4.a.e;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class d
{
    private final NotificationCompat.Builder builder;

    public d( Context context )
    {
        builder = new NotificationCompat.Builder( context );
    }

    /** setColor */
    public d c( int color )
    {
        builder.setColor( color );
        return this;
    }

    /** setSmallIcon */
    public d a( int icon )
    {
        builder.setSmallIcon( icon );
        return this;
    }

    /** setContentTitle */
    public d a( CharSequence title )
    {
        builder.setContentTitle( title );
        return this;
    }

    /** setWhen */
    public d a( long when )
    {
        builder.setWhen( when );
        return this;
    }

    /** setShowWhen */
    public d c( boolean show )
    {
        builder.setShowWhen( show );
        return this;
    }

    /** setGroup */
    public d a( String group )
    {
        builder.setGroup( group );
        return this;
    }

    /** setContentIntent */
    public d a( PendingIntent intent )
    {
        builder.setContentIntent( intent );
        return this;
    }

    /** setOngoing */
    public d a( boolean ongoing )
    {
        builder.setOngoing( ongoing );
        return this;
    }

    /** setAutoCancel */
    public d b( boolean autoCancel )
    {
        builder.setAutoCancel( autoCancel );
        return this;
    }

    /** setPriority */
    public d b( int priority )
    {
        builder.setPriority( priority );
        return this;
    }

    /** build */
    public Notification b()
    {
        return builder.build();
    }

    /** getNotification, the pre-API 16 form */
    public Notification a()
    {
        return builder.getNotification();
    }
}
