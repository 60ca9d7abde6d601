package com.pelroria.im.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelroria.im.R;

/**
 * A general purpose UI class for common tasks
 * 
 */
public class GUIUtil {

	public static final String LOG_TAG = "GUIUtil";

	/**
	 * Shows a message dialog with the given title and the message
	 * 
	 * @param title the dialog title
	 * @param msg the dialog message
	 * @param ctx the android context to show the dialog from
	 */
	public static void showError(String title, String msg, Context ctx) {
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						dialogInterface.cancel();
					} catch (Exception e) {
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
						}
					}
				}
			});

			dialogBuilder.setMessage(msg);
			dialogBuilder.setTitle(title);
			dialogBuilder.show();
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Exception on showMessage dialog", e);
			}
		}
	}

	/**
	 * Shows a message dialog with the given title and the message
	 * 
	 * @param title
	 *            the dialog title
	 * @param msg
	 *            the dialog message
	 * @param ctx
	 *            the android context to show the dialog from
	 */
	public static void showError(int title, String msg, Context ctx) {
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						dialogInterface.cancel();
					} catch (Exception e) {
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
						}
					}
				}
			});

			dialogBuilder.setMessage(msg);
			dialogBuilder.setTitle(title);
			dialogBuilder.show();
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Exception on showMessage dialog", e);
			}
		}
	}

	/**
	 * Shows a message dialog with the given title and the message
	 * 
	 * @param title
	 *            the dialog title
	 * @param msg
	 *            the dialog message
	 * @param ctx
	 *            the android context to show the dialog from
	 */
	public static void showError(String title, int msg, Context ctx) {
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						dialogInterface.cancel();
					} catch (Exception e) {
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
						}
					}
				}
			});

			dialogBuilder.setMessage(msg);
			dialogBuilder.setTitle(title);
			dialogBuilder.show();
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Exception on showMessage dialog", e);
			}
		}
	}

	/**
	 * Shows a message dialog with the given title and the message
	 * 
	 * @param title
	 *            the dialog title
	 * @param msg
	 *            the dialog message
	 * @param ctx
	 *            the android context to show the dialog from
	 */
	public static void showError(int title, int msg, Context ctx) {
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
			dialogBuilder.setCancelable(false);
			String ok = ResourceUtils.getString(R.string.ok);
			dialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						dialogInterface.cancel();
					} catch (Exception e) {
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
						}
					}
				}
			});

			dialogBuilder.setMessage(msg);
			dialogBuilder.setTitle(title);
			dialogBuilder.show();
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Exception on showMessage dialog", e);
			}
		}
	}

	/**
	 * Shows a message dialog with the given title and the message
	 * 
	 * @param title
	 *            the dialog title
	 * @param msg
	 *            the dialog message
	 * @param ctx
	 *            the android context to show the dialog from
	 */
	public static void showOkDialog(String title, String msg, Context ctx, final Runnable onOk) {
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						onOk.run();
						dialogInterface.cancel();
					} catch (Exception e) {
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
						}
					}
				}
			});

			dialogBuilder.setMessage(msg);
			dialogBuilder.setTitle(title);
			dialogBuilder.show();
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Exception on showMessage dialog", e);
			}
		}
	}

	/**
	 * Shows a message dialog with the given title and the message
	 * 
	 * @param title
	 *            the dialog title
	 * @param msg
	 *            the dialog message
	 * @param ctx
	 *            the android context to show the dialog from
	 */
	public static void showOkDialog(String title, String msg, Context ctx) {
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						dialogInterface.cancel();
					} catch (Exception e) {
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
						}
					}
				}
			});

			dialogBuilder.setMessage(msg);
			dialogBuilder.setTitle(title);
			dialogBuilder.show();
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Exception on showMessage dialog", e);
			}
		}
	}

	/**
	 * Shows a message dialog with the given title and the message
	 * 
	 * @param title
	 *            the dialog title
	 * @param msg
	 *            the dialog message
	 * @param ctx
	 *            the android context to show the dialog from
	 */
	public static void showOkCancelDialog(String title, String msg, Context ctx) {
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						dialogInterface.cancel();
					} catch (Exception e) {
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
						}
					}
				}
			});

			dialogBuilder.setMessage(msg);
			dialogBuilder.setTitle(title);
			dialogBuilder.show();
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Exception on showMessage dialog", e);
			}
		}
	}

	/**
	 * Shows a message dialog with the given title and the message
	 * 
	 * @param title
	 *            the dialog title
	 * @param msg
	 *            the dialog message
	 * @param ctx
	 *            the android context to show the dialog from
	 */
	public static void showOkCancelDialog(int title, int msg, Activity ctx) {
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						dialogInterface.cancel();
					} catch (Exception e) {
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
						}
					}
				}
			});

			dialogBuilder.setMessage(msg);
			dialogBuilder.setTitle(title);
			dialogBuilder.show();
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Exception on showMessage dialog", e);
			}
		}
	}

	/**
	 * Shows a message dialog with the given title and the message
	 * 
	 * @param title
	 *            the dialog title
	 * @param msg
	 *            the dialog message
	 * @param ctx
	 *            the android context to show the dialog from
	 */
	public static void showOkCancelDialog(String title, String msg, Activity ctx, final Runnable okRunnable) {
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
			dialogBuilder.setCancelable(true);
			dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						okRunnable.run();
						dialogInterface.cancel();
					} catch (Exception e) {

						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
						}
					}
				}
			});

			dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						dialogInterface.cancel();
					} catch (Exception e) {

						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
						}
					}
				}
			});

			dialogBuilder.setMessage(msg);
			dialogBuilder.setTitle(title);
			dialogBuilder.show();
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Exception on showMessage dialog", e);
			}
		}
	}

    /**
     * Shows a message dialog with the given title and the message
     *
     * @param title the dialog title
     * @param msg the dialog message
     * @param ctx the android context to show the dialog from
     */
    public static void showOkCancelDialog(String title, String msg, Activity ctx, String okText, final Runnable okRunnable, String cancelText, final Runnable cancelRunnable) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "Setting the cancellable to true");
			}
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton(okText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        dialogInterface.cancel();
                        okRunnable.run();
                    } catch (Exception e) {
                        if (Log.errorEnabled()) {
                            Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
                        }
                    }
                }
            });

            dialogBuilder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        dialogInterface.cancel();
                        cancelRunnable.run();
                    } catch (Exception e) {

                        if (Log.errorEnabled()) {
                            Log.e(LOG_TAG, "Exception on AlertDialog onClick", e);
                        }
                    }
                }
            });

            dialogBuilder.setMessage(msg);
            dialogBuilder.setTitle(title);
            dialogBuilder.show();
        } catch (Exception e) {
            if (Log.errorEnabled()) {
                Log.e(LOG_TAG, "Exception on showMessage dialog", e);
            }
        }
    }
}
