/*
 * Lets the signed-in user edit their profile: a free-text interests field, one main profile
 * picture and four extra account pictures. Two Realtime Database listeners started in onCreate
 * keep the text field, picture views and cached values in step with the user's node under
 * Usuarios. Tapping a picture plays a bounce and opens the gallery, the chosen image is cropped
 * with UCrop, uploaded to Firebase Storage, and its download URL is written back to the database;
 * a long press deletes it. Each asynchronous step hands state to the next through fields: tipoIMG
 * and extraImgName record which slot a crop belongs to, and the location values read by
 * getDataUser build the mirror path under Paises.
 */
package bridavo.com.bridavo.vista.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import bridavo.com.bridavo.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class EditProfileActivity extends AppCompatActivity {

    /**
     * Two Storage roots: ImagenesPerfil holds one file per user named after the uid, and
     * ImagenesCuentaUsuario holds a folder per uid containing IMG_1.jpg to IMG_4.jpg.
     */
    private StorageReference userProfileImagesPERFIL, userProfileImagesRef;
    /**
     * rootRef is the current user's node Usuarios/uid; rootPaises is the database root, used only
     * to reach Paises/pais/ciudad/genero/uid.
     */
    private DatabaseReference rootRef, rootPaises;
    private FirebaseAuth auth;

    private ImageButton btnSaveIntereses;
    private EditText txtMisIntereses;

    private ImageView imgPerfil, img1, img2, img3, img4;
    private CardView cardVIMGPerfil, cardVIMG1, cardVIMG2, cardVIMG3, cardVIMG4;
    private LinearLayout layoutIMGPerfil, layoutIMG1, layoutIMG2, layoutIMG3, layoutIMG4;

    /**
     * interesesDB is the last interests value read from the database and is what the text watcher
     * compares against; img_1_url to img_4_url start null and are set only once the matching slot
     * exists in the database.
     */
    private String imagen, ciudadUsu, paisUsu, sexo, interesesDB, currentUserID, img_1_url, img_2_url, img_3_url, img_4_url;
    private ProgressDialog progressDialog;
    private static final String SAMPLE_CROPPED_IMAGE_NAME = "ProfileCropImage";
    /**
     * tipoIMG and extraImgName are set when the gallery result arrives and read again when the
     * crop result arrives, so they carry the chosen slot across two separate activity results.
     */
    private String tipoIMG;
    /**
     * The same strings are both the child keys under imagenesCuenta and the base names of the
     * Storage files.
     */
    public static String IMG_1 = "IMG_1", IMG_2 = "IMG_2", IMG_3 = "IMG_3", IMG_4 = "IMG_4";

    /**
     * Request codes 0 to 4 double as the slot index that animarViewBounceAnim switches on.
     */
    private int CODE_IMG_GALLERY_PERFIL = 0, CODE_IMG_GALLERY_1 = 1, CODE_IMG_GALLERY_2 = 2, CODE_IMG_GALLERY_3 = 3, CODE_IMG_GALLERY_4 = 4;
    private String extraImgName = null;
    /**
     * Kept so onDestroy can detach exactly the listeners attached in onCreate.
     */
    private ValueEventListener imgsListener, datosListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // init must run first: the listener methods use rootRef and the views it looks up.
        init();
        initProgressDialog();
        getImgsUser();
        getDataUser();

        btnSaveIntereses.setEnabled(false); //El boton de actualizar intereses comienza oculto (deshabilitado)
        txtMisIntereses.addTextChangedListener(txtWatcherIntereses);

        btnSaveIntereses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actualizarIntereses();
            }
        });

        // A tap bounces the picture and then opens the gallery with request code 0 for the main
        // picture.
        cardVIMGPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animarViewBounceAnim(imgPerfil, 1.0f, 1.3f, 0);
            }
        });

        // Returning true consumes the long press, so the tap handler does not also fire and open
        // the gallery.
        cardVIMGPerfil.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                eliminarImagenPerfil(cardVIMGPerfil);
                return true;
            }
        });

        cardVIMG1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animarViewBounceAnim(img1, 1.0f, 1.3f, 1);
            }
        });

        cardVIMG1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The URL field is read when the press happens, so it holds whatever imgsListener
                // stored most recently.
                eliminarImagen(IMG_1, img_1_url, cardVIMG1);
                return true;
            }
        });

        cardVIMG2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animarViewBounceAnim(img2, 1.0f, 1.3f, 2);
            }
        });

        cardVIMG2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                eliminarImagen(IMG_2, img_2_url, cardVIMG2);
                return true;
            }
        });

        cardVIMG3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animarViewBounceAnim(img3, 1.0f, 1.3f, 3);
            }
        });

        cardVIMG3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                eliminarImagen(IMG_3, img_3_url, cardVIMG3);
                return true;
            }
        });

        cardVIMG4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animarViewBounceAnim(img4, 1.0f, 1.3f, 4);
            }
        });

        cardVIMG4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                eliminarImagen(IMG_4, img_4_url, cardVIMG4);
                return true;
            }
        });
    }

    /**
     * Only the error case closes the dialog; on success closing is left to the Storage delete that
     * runs alongside in eliminarImagen.
     */
    private DatabaseReference.CompletionListener mRemoveListener = new DatabaseReference.CompletionListener() {
        @Override
        public void onComplete(DatabaseError error, DatabaseReference ref) {
            if (error != null) {
                progressDialog.dismiss();
                Toast.makeText(EditProfileActivity.this, "Se ha producido un error. Por favor, vuelve a intentarlo", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shared by both uploads: a failed upload or download URL request closes the dialog and tells
     * the user.
     */
    private OnFailureListener mUploadFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            progressDialog.dismiss();
            Toast.makeText(EditProfileActivity.this, "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Shrinks the card to 80% and back over 300 ms each, then runs a three-step chain: main
     * marker, Paises mirror, Storage file.
     */
    private void eliminarImagenPerfil(final View view) {
        view.animate().scaleX(0.8f).scaleY(0.8f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setTitle("Eliminando imagen");
                        progressDialog.show();

                        // NO_IMG is the marker getDataUser treats as no picture, so this write
                        // makes datosListener hide the layout and show the default drawable.
                        rootRef.child("imagen").setValue("NO_IMG").addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // The mirror path needs paisUsu, ciudadUsu and sexo, which
                                    // exist only after datosListener has delivered the user node.
                                    rootPaises.child("Paises").child(paisUsu).child(ciudadUsu).child(sexo).child(currentUserID).child("imagen").setValue("NO_IMG").addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                // The dialog is closed here and again when the
                                                // delete finishes; the outcome of the Storage delete
                                                // is not reported to the user.
                                                progressDialog.dismiss();

                                                userProfileImagesPERFIL.child(currentUserID + ".jpg").delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        progressDialog.dismiss();
                                                    }
                                                });

                                            } else {
                                                progressDialog.dismiss();
                                                Toast.makeText(getBaseContext(), "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                                } else {
                                    progressDialog.dismiss();
                                    Toast.makeText(getBaseContext(), "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Deletes one extra picture: removes its database child and deletes its Storage file, both
     * started together rather than one after the other.
     */
    private void eliminarImagen(final String IMG, final String imgURLABorrar, View view) {
        view.animate().scaleX(0.8f).scaleY(0.8f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {

                        // A null URL means the slot was never loaded, so the long press only plays
                        // the animation.
                        if (imgURLABorrar != null) {
                            progressDialog.setTitle("Eliminando imagen");
                            progressDialog.show();

                            // Removing the child fires imgsListener, which then hides that slot's
                            // layout and loads the default image.
                            rootRef.child("imagenesCuenta").child(IMG).removeValue(mRemoveListener);
                            // The dialog closes when the Storage delete completes, successful or
                            // not; a database failure also closes it through mRemoveListener.
                            userProfileImagesRef.child(currentUserID).child(IMG + ".jpg").delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Non-cancelable so the user cannot dismiss it while an upload or delete chain is still
     * running.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Por favor, espera...");
        progressDialog.setCancelable(false);
    }

    /**
     * Scales up to maxScale at 60% alpha in 100 ms, then back to minScale at full alpha in 100 ms,
     * and only then opens the gallery; with 1.0 and 1.3 the view grows 30% and returns to normal
     * size. An idCodeIMG outside 0 to 4 matches no case, so nothing opens.
     */
    public void animarViewBounceAnim(final View view, final float minScale, final float maxScale, final int idCodeIMG) {
        view.animate().scaleY(maxScale).scaleX(maxScale).alpha(0.6f).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleY(minScale).scaleX(minScale).alpha(1f).setDuration(100).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        switch (idCodeIMG) {
                            case 0:
                                abrirGallery(CODE_IMG_GALLERY_PERFIL);
                                break;
                            case 1:
                                abrirGallery(CODE_IMG_GALLERY_1);
                                break;
                            case 2:
                                abrirGallery(CODE_IMG_GALLERY_2);
                                break;
                            case 3:
                                abrirGallery(CODE_IMG_GALLERY_3);
                                break;
                            case 4:
                                abrirGallery(CODE_IMG_GALLERY_4);
                                break;

                        }
                    }
                });
            }
        });
    }

    /**
     * The button is not disabled here; when the write lands, datosListener refreshes interesesDB
     * and, for a non-empty value, resets the text, which runs the watcher again and hides the
     * button.
     */
    private void actualizarIntereses() {
        rootRef.child("intereses").setValue(getNewIntereses()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(EditProfileActivity.this, "Intereses actualizados correctamente.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(EditProfileActivity.this, "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Needs a signed-in user: getCurrentUser() must return a user for getUid() to be called.
     */
    private void init() {
        auth = FirebaseAuth.getInstance();
        currentUserID = auth.getCurrentUser().getUid();
        userProfileImagesPERFIL = FirebaseStorage.getInstance().getReference().child("ImagenesPerfil");
        userProfileImagesRef = FirebaseStorage.getInstance().getReference().child("ImagenesCuentaUsuario");
        rootRef = FirebaseDatabase.getInstance().getReference().child("Usuarios").child(currentUserID);
        rootPaises = FirebaseDatabase.getInstance().getReference();

        imgPerfil = (ImageView) findViewById(R.id.imgPictureProfile);
        img1 = (ImageView) findViewById(R.id.imgPictureProfile1);
        img2 = (ImageView) findViewById(R.id.imgPictureProfile2);
        img3 = (ImageView) findViewById(R.id.imgPictureProfile3);
        img4 = (ImageView) findViewById(R.id.imgPictureProfile4);

        cardVIMGPerfil = (CardView) findViewById(R.id.cardVEditPerfilIMGPerfile);
        cardVIMG1 = (CardView) findViewById(R.id.cardVEditPerfilIMG1);
        cardVIMG2 = (CardView) findViewById(R.id.cardVEditPerfilIMG2);
        cardVIMG3 = (CardView) findViewById(R.id.cardVEditPerfilIMG3);
        cardVIMG4 = (CardView) findViewById(R.id.cardVEditPerfilIMG4);

        layoutIMGPerfil = (LinearLayout) findViewById(R.id.layoutEditProfileIMG);
        layoutIMG1 = (LinearLayout) findViewById(R.id.layoutEditProfileIMG1);
        layoutIMG2 = (LinearLayout) findViewById(R.id.layoutEditProfileIMG2);
        layoutIMG3 = (LinearLayout) findViewById(R.id.layoutEditProfileIMG3);
        layoutIMG4 = (LinearLayout) findViewById(R.id.layoutEditProfileIMG4);

        btnSaveIntereses = (ImageButton) findViewById(R.id.btnEditarPerfilSaveIntereses);
        txtMisIntereses = (EditText) findViewById(R.id.txtEditarPerfilMisIntereses);
    }

    //Devuelve los intereses escritos, o NO_INTERESES si el campo esta vacio
    public String getNewIntereses() {
        // Saved trimmed, as the watcher compares it.
        String newIntereses = txtMisIntereses.getText().toString().trim();
        // Example: a field holding only spaces trims to "", so the sentinel is stored, and
        // getDataUser then leaves the field empty instead of showing the sentinel.
        if (newIntereses.equals("")) {
            return "NO_INTERESES";
        }
        return newIntereses;
    }

    /**
     * Shows the save button only while the trimmed text differs from the stored interests.
     */
    private TextWatcher txtWatcherIntereses = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: with interesesDB "cine", typing "cine " trims to "cine", matches, and keeps
            // the button hidden; typing "cines" shows it.
            if (!txtMisIntereses.getText().toString().trim().equals(interesesDB)) {
                btnSaveIntereses.setEnabled(true);
                // Shown state slides to its resting position at full opacity; the hidden state
                // fades out and shifts 100 pixels right.
                btnSaveIntereses.animate().alpha(1.0f).translationX(0).setDuration(150);
            } else {
                btnSaveIntereses.setEnabled(false);
                btnSaveIntereses.animate().alpha(0.0f).translationX(100).setDuration(150);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Fires with the whole imagenesCuenta node on attach and on every change, so uploads and
     * deletes made here refresh the slots automatically.
     */
    private void getImgsUser() {
        //Gestion de las imágenes secundarias del perfil
        imgsListener = rootRef.child("imagenesCuenta").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {

                    // A present slot records its URL, loads it with the default drawable as the
                    // error image and shows its layout; an absent slot hides the layout and shows
                    // the default.
                    if (dataSnapshot.hasChild(IMG_1)) {
                        img_1_url = dataSnapshot.child(IMG_1).getValue().toString();
                        Glide.with(getBaseContext()).load(img_1_url).apply(new RequestOptions().error(R.drawable.no_img_default)).into(img1);
                        layoutIMG1.setVisibility(View.VISIBLE);
                    } else {
                        layoutIMG1.setVisibility(View.GONE);
                        Glide.with(getBaseContext()).load(R.drawable.no_img_default).into(img1);
                    }

                    if (dataSnapshot.hasChild(IMG_2)) {
                        img_2_url = dataSnapshot.child(IMG_2).getValue().toString();
                        Glide.with(getBaseContext()).load(img_2_url).apply(new RequestOptions().error(R.drawable.no_img_default)).into(img2);
                        layoutIMG2.setVisibility(View.VISIBLE);
                    } else {
                        layoutIMG2.setVisibility(View.GONE);
                        Glide.with(getBaseContext()).load(R.drawable.no_img_default).into(img2);
                    }

                    if (dataSnapshot.hasChild(IMG_3)) {
                        img_3_url = dataSnapshot.child(IMG_3).getValue().toString();
                        Glide.with(getBaseContext()).load(img_3_url).apply(new RequestOptions().error(R.drawable.no_img_default)).into(img3);
                        layoutIMG3.setVisibility(View.VISIBLE);
                    } else {
                        layoutIMG3.setVisibility(View.GONE);
                        Glide.with(getBaseContext()).load(R.drawable.no_img_default).into(img3);
                    }

                    if (dataSnapshot.hasChild(IMG_4)) {
                        img_4_url = dataSnapshot.child(IMG_4).getValue().toString();
                        Glide.with(getBaseContext()).load(img_4_url).apply(new RequestOptions().error(R.drawable.no_img_default)).into(img4);
                        layoutIMG4.setVisibility(View.VISIBLE);
                    } else {
                        layoutIMG4.setVisibility(View.GONE);
                        Glide.with(getBaseContext()).load(R.drawable.no_img_default).into(img4);
                    }

                } catch (NullPointerException nu) {
                    // A null value in any slot throws out of the try block, so the slots after it
                    // are not refreshed for this snapshot.
                    nu.getStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Fires with the full user node on attach and on every change, including the writes made by
     * this activity.
     */
    private void getDataUser() {
        //Gestion de los datos del usuario (interes, genero, etc.)
        datosListener = rootRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing user node shows an error toast and leaves every field unchanged.
                if (dataSnapshot.exists()) {

                    try {

                        // All five children must exist: a missing one makes toString throw, and
                        // the assignments after it are skipped, keeping their previous values.
                        interesesDB = dataSnapshot.child("intereses").getValue().toString();
                        imagen = dataSnapshot.child("imagen").getValue().toString();
                        ciudadUsu = dataSnapshot.child("ciudad").getValue().toString();
                        paisUsu = dataSnapshot.child("pais").getValue().toString();
                        sexo = dataSnapshot.child("genero").getValue().toString();

                        // The NO_INTERESES sentinel leaves the text field as it is instead of
                        // showing the marker.
                        if (!interesesDB.equals("NO_INTERESES")) {
                            txtMisIntereses.setText(interesesDB);
                        }

                        // NO_IMG hides the main picture's layout and shows the default profile
                        // drawable; any other value is loaded as a URL.
                        if (imagen.equals("NO_IMG")) {
                            layoutIMGPerfil.setVisibility(View.GONE);
                            Glide.with(getBaseContext()).load(R.drawable.no_img_perfil).into(imgPerfil);
                        } else {
                            layoutIMGPerfil.setVisibility(View.VISIBLE);
                            Glide.with(getBaseContext()).load(imagen).into(imgPerfil);
                        }

                    } catch (NullPointerException nu) {
                        nu.getStackTrace();
                    }

                } else {
                    Toast.makeText(getBaseContext(), "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Removes the two listeners getImgsUser and getDataUser add in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops the listeners from touching views and fields after the activity is gone.
        rootRef.child("imagenesCuenta").removeEventListener(imgsListener);
        rootRef.removeEventListener(datosListener);
    }

    private void abrirGallery(int CODE_IMG) {
        Intent intent = new Intent()
                .setAction(Intent.ACTION_GET_CONTENT)
                .setType("image/*"); //Retornar un mensaje con tipo Archivo -> image/*
        startActivityForResult(intent, CODE_IMG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The main picture sets only tipoIMG, so extraImgName keeps whatever value an earlier
        // extra-slot pick left.
        if (requestCode == CODE_IMG_GALLERY_PERFIL && resultCode == RESULT_OK) {
            final Uri uri = data.getData();

            if (uri != null) {
                tipoIMG = "IMG_PERFIL";
                startCrop(uri);
            }
        }

        // Each extra slot stores its key in extraImgName, which later names both the Storage file
        // and the database child.
        if (requestCode == CODE_IMG_GALLERY_1 && resultCode == RESULT_OK) {
            final Uri uri = data.getData();

            if (uri != null) {
                Log.e("XXX: ", "2º");
                tipoIMG = "IMG_CUENTA";
                extraImgName = IMG_1;
                startCrop(uri);
            }
        }

        if (requestCode == CODE_IMG_GALLERY_2 && resultCode == RESULT_OK) {
            final Uri uri = data.getData();

            if (uri != null) {
                Log.e("XXX: ", "2º");
                tipoIMG = "IMG_CUENTA";
                extraImgName = IMG_2;
                startCrop(uri);
            }
        }

        if (requestCode == CODE_IMG_GALLERY_3 && resultCode == RESULT_OK) {
            final Uri uri = data.getData();

            if (uri != null) {
                Log.e("XXX: ", "2º");
                tipoIMG = "IMG_CUENTA";
                extraImgName = IMG_3;
                startCrop(uri);
            }
        }

        if (requestCode == CODE_IMG_GALLERY_4 && resultCode == RESULT_OK) {
            final Uri uri = data.getData();

            if (uri != null) {
                Log.e("XXX: ", "2º");
                tipoIMG = "IMG_CUENTA";
                extraImgName = IMG_4;
                startCrop(uri);
            }

        } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // The cropped file's URI, which is the cache file named in startCrop.
            final Uri resultUri = UCrop.getOutput(data);

            if (resultUri != null) {
                Log.e("XXX: ", "4º");

                // tipoIMG, set before cropping, picks the upload chain: the main picture also
                // updates the Paises mirror, while extra pictures go only under imagenesCuenta.
                if (tipoIMG.equals("IMG_PERFIL")) {
                    actualizarImagesProfile(resultUri);
                } else if (tipoIMG.equals("IMG_CUENTA")) {
                    subirImagenEnStorage(resultUri);
                }
            }
        }
    }

    private void actualizarImagesProfile(Uri resultUri) {

        progressDialog.setTitle("Actualizando imagen");
        progressDialog.show();

        // The file is named after the uid, so each new profile picture replaces the previous one
        // in Storage.
        final StorageReference filePath = userProfileImagesPERFIL.child(currentUserID + ".jpg");
        // Order: upload, then fetch the download URL, then write it to the user node, then mirror
        // it under Paises. The dialog is closed at the end of this chain or when any step fails.
        filePath.putFile(resultUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.e("XXX: ", "5º");

                filePath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Log.e("XXX: ", "6º");
                        final String downloadUrl = uri.toString();

                        rootRef.child("imagen").setValue(downloadUrl).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    actualizarImagenUsuEnPaises(downloadUrl);
                                } else {
                                    progressDialog.dismiss();
                                    Toast.makeText(getBaseContext(), "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).addOnFailureListener(mUploadFailureListener);
            }
        }).addOnFailureListener(mUploadFailureListener);
    }

    /**
     * Final step of the main-picture chain: copies the URL to the user's entry under Paises so
     * both places show the same picture.
     */
    private void actualizarImagenUsuEnPaises(final String downloadUrl) {
        rootPaises.child("Paises").child(paisUsu).child(ciudadUsu).child(sexo).child(currentUserID).child("imagen").setValue(downloadUrl).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    progressDialog.dismiss();
                    // Loads the new picture at once rather than waiting for datosListener to
                    // report the changed imagen value.
                    Glide.with(getBaseContext()).load(downloadUrl).into(imgPerfil);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(getBaseContext(), "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same upload and URL steps as the main picture, but stored per slot and with no Paises
     * mirror; extraImgName must already be set by onActivityResult.
     */
    private void subirImagenEnStorage(Uri resultUri) {
        progressDialog.setTitle("Actualizando imagen");
        progressDialog.show();

        // Example: extraImgName IMG_2 gives ImagenesCuentaUsuario/uid/IMG_2.jpg, overwriting any
        // earlier file for that slot.
        final StorageReference filePath = userProfileImagesRef.child(currentUserID).child(extraImgName + ".jpg");
        filePath.putFile(resultUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                filePath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        String downloadUrl = uri.toString();
                        Log.e("XXX URL:", downloadUrl);

                        actualizarImagenEnDB(downloadUrl);
                    }
                }).addOnFailureListener(mUploadFailureListener);
            }
        }).addOnFailureListener(mUploadFailureListener);
    }

    /**
     * Writes the URL under imagenesCuenta/extraImgName, which also fires imgsListener to show the
     * slot's layout.
     */
    private void actualizarImagenEnDB(final String downloadUrl) {

        rootRef.child("imagenesCuenta").child(extraImgName).setValue(downloadUrl).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    progressDialog.dismiss();

                    // extraImgName equals at most one key, so across the two chains at most one
                    // image view is loaded.
                    if (extraImgName.equals(IMG_1)) {
                        Glide.with(getBaseContext()).load(downloadUrl).into(img1);
                    } else if (extraImgName.equals(IMG_2)) {
                        Glide.with(getBaseContext()).load(downloadUrl).into(img2);
                    }

                    if (extraImgName.equals(IMG_3)) {
                        Glide.with(getBaseContext()).load(downloadUrl).into(img3);
                    } else if (extraImgName.equals(IMG_4)) {
                        Glide.with(getBaseContext()).load(downloadUrl).into(img4);
                    }

                } else {
                    progressDialog.dismiss();
                    Toast.makeText(getBaseContext(), "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Crops to a square JPEG at 85% quality, no larger than 600 by 600 pixels, with free-style
     * cropping turned off.
     */
    private void startCrop(@NonNull Uri uri) {
        Log.e("XXX: ", "3º");
        String destinationFileName = SAMPLE_CROPPED_IMAGE_NAME;
        destinationFileName += ".jpg";

        // The output is always the same cache file, so each crop overwrites the last one; it only
        // needs to live until the upload reads it.
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), destinationFileName)));
        uCrop.withAspectRatio(1, 1); // Relacion de aspecto cuadrada
        uCrop.withMaxResultSize(600, 600); //Establecer el tamaño máximo de un lado
        UCrop.Options options = new UCrop.Options(); //Se le pueden introducir distintas configuraciones personalizadas
        options.setCompressionQuality(85); //Porcentaje de calidad del recorte
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG); // Formatos: JPEG, PNG...
        options.setFreeStyleCropEnabled(false); // Evitar un recorte libre
        options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark)); //Color de la StatusBar
        options.setToolbarColor(getResources().getColor(R.color.colorPrimary)); //Color de la ActionBar
        options.setToolbarTitle("Recortar imagen"); //Titulo de la Toolbar del recorte
        uCrop.withOptions(options);
        // UCrop reports its result back to onActivityResult with UCrop.REQUEST_CROP as the request
        // code.
        uCrop.start(EditProfileActivity.this); //Iniciar la actividad desde la actividad actual
    }
}
