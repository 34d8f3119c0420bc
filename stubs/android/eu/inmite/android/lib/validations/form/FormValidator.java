// Stand-in for android-validation-komensky's FormValidator: checks the annotated, visible view
// fields of an object in annotation order and reports the first failure.
package eu.inmite.android.lib.validations.form;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import eu.inmite.android.lib.validations.form.annotations.MaxLength;
import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.MinValue;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.annotations.RegExp;
import eu.inmite.android.lib.validations.form.callback.ValidationCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class FormValidator {
    private static final String DEFAULT_MESSAGE = "Este campo es obligatorio";
    private static final List<Class<?>> RULE_TYPES =
            List.of(NotEmpty.class, MinLength.class, MaxLength.class, MinValue.class, RegExp.class);

    private FormValidator() {
    }

    private static final class Rule {
        final Field field;
        final Annotation annotation;
        final int order;

        Rule(Field field, Annotation annotation, int order) {
            this.field = field;
            this.annotation = annotation;
            this.order = order;
        }
    }

    // Returns true when every rule passes; otherwise tells the callback about the first failure.
    public static boolean validate(Object target, ValidationCallback callback) {
        List<Rule> rules = new ArrayList<>();
        for (Field field : target.getClass().getDeclaredFields()) {
            for (Annotation a : field.getDeclaredAnnotations()) {
                if (RULE_TYPES.contains(a.annotationType())) {
                    rules.add(new Rule(field, a, attribute(a, "order")));
                }
            }
        }
        rules.sort(Comparator.comparingInt(r -> r.order)); // stable

        for (Rule rule : rules) {
            Object value;
            try {
                rule.field.setAccessible(true);
                value = rule.field.get(target);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (!(value instanceof View) || ((View) value).getVisibility() != View.VISIBLE) {
                continue;
            }
            View view = (View) value;
            if (!passes(view, rule.annotation)) {
                int messageId = attribute(rule.annotation, "messageId");
                String message = messageId != 0 ? view.getContext().getString(messageId) : DEFAULT_MESSAGE;
                if (callback != null) {
                    callback.validationFailed(view, message);
                }
                return false;
            }
        }
        return true;
    }

    private static boolean passes(View view, Annotation a) {
        if (view instanceof Spinner) {
            Object item = ((Spinner) view).getSelectedItem();
            return !(a instanceof NotEmpty) || (item != null && !item.toString().isEmpty());
        }
        if (!(view instanceof TextView)) {
            return true;
        }
        String text = ((TextView) view).getText().toString();
        if (a instanceof NotEmpty) {
            return !text.trim().isEmpty();
        } else if (a instanceof MinLength) {
            return text.length() >= ((MinLength) a).value();
        } else if (a instanceof MaxLength) {
            return text.length() <= ((MaxLength) a).value();
        } else if (a instanceof MinValue) {
            try {
                return new BigDecimal(text.trim()).compareTo(BigDecimal.valueOf(((MinValue) a).value())) >= 0;
            } catch (NumberFormatException e) {
                return false;
            }
        } else if (a instanceof RegExp) {
            return text.matches(((RegExp) a).value());
        }
        return true;
    }

    // Reads the order or messageId element shared by the rule annotations.
    private static int attribute(Annotation a, String name) {
        try {
            return (Integer) a.annotationType().getMethod(name).invoke(a);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
